/*
 * Plans how classes are split across dex files so that each file stays under a reference weight
 * budget. The constructor reads a main-class list or a dex layout file. The add methods and
 * categorizeClass then record inner and outer relations from Dalvik enclosing annotations and sort
 * classes into main, secondary and trailing sets. buildDexFiles groups each class with its
 * outermost class, fills the main dex, may open a fresh dex, spills secondary groups over further
 * dexes, and appends the trailing classes, giving one dex per list. All add calls must come before
 * buildDexFiles.
 */
package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.WrapperSetup;
import com.safedk.appwrapper.logging.IWrapperLoggable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belnodor.config.BuildSettings;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.Opcodes;
import belnodor.support.DexWeight;
import belnodor.support.DexWeightTracker;
import belnodor.support.SdkAnnotations;
import belnodor.util.ClassNames;
import org.jf.dexlib2.iface.value.MethodEncodedValue;
import org.jf.dexlib2.iface.value.TypeEncodedValue;

public final class DexLayoutPlanner
{
    /**
     * A group joins the current dex only while the tracker's weight for that dex with the group
     * stays below this value.
     */
    private static final int MAX_DEX_WEIGHT = 65500;

    private boolean multiDexEnabled;
    /**
     * With multidex on, this makes secondary classes start in a new dex even when the main dex
     * still has room.
     */
    private boolean forceNewDex;
    /**
     * Descriptors that must go in the main dex, taken from the main-class list or, when a layout
     * file exists, from that file. The constructor always leaves it non-null.
     */
    private Set<String> layoutClassNames = null;
    /**
     * True only when the layout file path exists. It changes how the add methods and
     * categorizeClass place classes.
     */
    private boolean layoutOptimized;
    /**
     * Both maps are filled only by categorizeClass and read by outermostClassOf, so that a class
     * is grouped with its enclosing classes.
     */
    private Map<String, Set<String>> innerClassesByOuter = new HashMap<>();
    private Map<String, String> outerClassByInner = new HashMap<>();
    private Set<ClassDef> mainDexClasses = new HashSet<>();
    private Set<ClassDef> secondaryDexClasses = new HashSet<>();
    /**
     * Classes placed after all others. With multidex they form the last dex on their own.
     */
    private Set<ClassDef> trailingClasses = new HashSet<>();

    public DexLayoutPlanner(boolean multiDex, String mainClassListPath, boolean forceNewDex, String dexLayoutPath)
    {
        this.multiDexEnabled = multiDex;
        this.forceNewDex = forceNewDex;
        // The main-class list is read only with multidex and a non-empty path. Otherwise the set
        // starts empty.
        if (!multiDex || mainClassListPath == null || mainClassListPath.isEmpty())
        {
            layoutClassNames = new HashSet<>();
        }
        else
        {
            readClassList(mainClassListPath);
        }
        if (dexLayoutPath != null)
        { // if dex layout has been optimized
            File dexLayoutFile = new File(dexLayoutPath);
            if (dexLayoutFile.exists())
            {
                layoutOptimized = true;
                WrapperSetup.getLogger().debug("dex layout optimization is enabled, classes file : " + dexLayoutPath);
                // A fresh set replaces the main-class list, so with a layout file only the
                // layout's classes count as required. It must be assigned before readLayoutClasses
                // runs, because that method adds into it.
                layoutClassNames = new HashSet<>();
                readLayoutClasses(dexLayoutPath);
            }
            else
            {
                // When the file is missing, layoutOptimized stays false and the main-class list
                // stays in use.
                WrapperSetup.getLogger().debug("dex layout optimization is enabled, but file : " + dexLayoutPath + " cannot be found");
            }
        }
    }

    private void readClassList(String mainClassListPath)
    {
        File classListFile = new File(mainClassListPath);
        Set<String> tempClassNames = new HashSet<>();
        // A missing file yields an empty set, and the SdkAnnotations main dex classes are skipped
        // as well.
        if (classListFile.exists())
        {
            // read the list
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(classListFile)))
            {
                String clz;
                while ((clz = bufferedReader.readLine()) != null)
                {
                    clz = clz.trim();
                    if (!clz.isEmpty())
                    {
                        // Each entry is a class-file path turned into a descriptor: com/a/B.class
                        // becomes Lcom/a/B.class; and then Lcom/a/B;. An entry without .class is
                        // only wrapped, so com/a/B becomes Lcom/a/B;.
                        tempClassNames.add(("L" + clz + ";").replace(".class;", ";"));
                    }
                }
            }
            catch (IOException ioe)
            {
                // On a read error, the lines read so far are kept and the SdkAnnotations classes
                // are still added.
                WrapperSetup.reportError(ioe);
            }
            tempClassNames.addAll(SdkAnnotations.getInstance().getMainDexClasses());
        }
        layoutClassNames = tempClassNames;
    }

    private void readLayoutClasses(String dexLayoutPath)
    {
        File dexLayoutFile = new File(dexLayoutPath);
        Set<String> tempClassNames = new HashSet<>();
        if (dexLayoutFile.exists())
        {
            // read the list
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(dexLayoutFile)))
            {
                String line;
                while ((line = bufferedReader.readLine()) != null)
                {
                    final String className = parseClassDescriptor(line);
                    if ( className != null )
                    {
                        if ( ! tempClassNames.contains(className) )
                        {
                            tempClassNames.add(className);
                        }
                    }
                }
            }
            catch (IOException ioe)
            {
                WrapperSetup.reportError(ioe);
            }
            // The layout's descriptors are merged only after the whole file is read. On a read
            // error, the lines read before it are still merged.
            layoutClassNames.addAll(tempClassNames);
            WrapperSetup.getLogger().debug("dex layout optimization file read, classes : " + tempClassNames.size());
        }
    }

    private static String parseClassDescriptor(String line)
    {
        // Returns the text from the first 'L' up to and including the next ';'. It returns null
        // for a blank line, a line with no 'L', or a line with no ';' after the 'L'. For "12
        // Lcom/a/B; 40" this gives Lcom/a/B;, so a prefix before the descriptor is skipped as long
        // as it holds no 'L'.
        String trimmedLine = line.trim();
        if (trimmedLine.isEmpty())
            return null;

        // Find the start of the class descriptor ('L')
        int start = 0;
        while (start < trimmedLine.length() && trimmedLine.charAt(start) != 'L')
        {
            start++;
        }

        if (start >= trimmedLine.length() || trimmedLine.charAt(start) != 'L')
        {
            return null;
        }

        // Find the end of the class descriptor (';')
        int end = trimmedLine.indexOf(';', start);
        if (end < 0)
        {
            return null;
        }

        // Include the semicolon in the result
        return trimmedLine.substring(start, end + 1);
    }

    public final void addMainClass(ClassDef clz)
    {
        // With a layout file, only the classes named in it go straight to the main dex. Any other
        // class goes through categorizeClass, which records its enclosing classes and, because the
        // class is not in the layout, puts it in the secondary set.
        if (layoutOptimized)
        {
            if (!layoutClassNames.contains(clz.getType()))
            {
                categorizeClass(clz);
            }
            else
            {
                mainDexClasses.add(clz);
            }
        }
        else
        {
            // Without a layout file the class is always main, and categorizeClass is not called,
            // so this class's own enclosing relations are not recorded.
            mainDexClasses.add(clz);
        }
    }

    public final void addTrailingClass(ClassDef clz)
    {
        if (layoutOptimized)
        {
            // As in addMainClass, trailing placement is kept only for classes in the layout, and
            // other classes are categorized like ordinary ones.
            if (!layoutClassNames.contains(clz.getType()))
            {
                categorizeClass(clz);
            }
            else
            {
                trailingClasses.add(clz);
            }
        }
        else
        {
            trailingClasses.add(clz);
        }
    }

    public final void addMainClasses(Set<ClassDef> clzs)
    {
        for (ClassDef clz : clzs)
        {
            // Placement is left to categorizeClass, so classes that fail its main dex rules go to
            // the secondary set.
            categorizeClass(clz);
        }
    }

    public final void addTrailingClasses(Set<ClassDef> clzs)
    {
        for (ClassDef clz : clzs)
        {
            addTrailingClass(clz);
        }
    }

    public final void removeRequiredClasses(Set<ClassDef> removeFromMain)
    {
        for (ClassDef clz : removeFromMain)
        {
            if (clz.equals("Lcom/safedk/android/internal/partials/FilesBridge;")
                    || clz.equals("Lcom/safedk/android/internal/partials/VideoBridge;"))
            {
                mainDexClasses.remove(clz);
            }
        }
    }

    public final void categorizeClass(ClassDef clz)
    {
        // Each enclosing annotation links this class to its outer class. EnclosingMethod gives the
        // class that defines the enclosing method, and EnclosingClass gives the type directly.
        for (Annotation annotation : clz.getAnnotations())
        {
            // This is reset for each annotation, so annotations of any other type record nothing.
            String outerClassName = null;
            if (annotation.getType().equals("Ldalvik/annotation/EnclosingMethod;"))
            {
                for (AnnotationElement element : annotation.getElements())
                {
                    if (element.getName().equals("value"))
                    {
                        outerClassName = ((MethodEncodedValue)element.getValue()).getValue().getDefiningClass();
                    }
                }
            }
            else if (annotation.getType().equals("Ldalvik/annotation/EnclosingClass;"))
            {
                for (AnnotationElement element : annotation.getElements())
                {
                    if (element.getName().equals("value"))
                    {
                        outerClassName = ((TypeEncodedValue)element.getValue()).getValue();
                    }
                }
            }

            if (outerClassName != null) {
                Set<String> innerClasses = innerClassesByOuter.get(outerClassName);
                if (innerClasses == null) {
                    innerClasses = new HashSet<>();
                }
                innerClasses.add(clz.getType());
                // The set is stored back each time, so the first inner class creates the entry and
                // later ones extend it.
                innerClassesByOuter.put(outerClassName, innerClasses);

                outerClassByInner.put(clz.getType(), outerClassName);
            }
        }

        String className = clz.getType();
        String androidCoreClass = ClassNames.getCoreClassName(className);

        // With a layout file, only the classes it lists are main. Without one, a class is main
        // when it is under the first prefix tested and min SDK is below 24, under the multidex
        // support prefix, listed in the main-class list, a core class, or has its core class name
        // listed. Every other class is secondary.
        if (layoutOptimized && layoutClassNames.contains(className))
        {
            mainDexClasses.add(clz);
        }
        else if (!layoutOptimized && (
                ((className.startsWith("Lcom/safedk/android/")
                        && BuildSettings.getInstance().getMinSdkVersion() < 24)
                        || className.startsWith("Landroid/support/multidex/")
                        || layoutClassNames.contains(className)
                        || (androidCoreClass != null && ClassNames.isCoreClass(androidCoreClass))
                        || layoutClassNames.contains(androidCoreClass))))
        {
            mainDexClasses.add(clz);
        }
        else
        {
            secondaryDexClasses.add(clz);
        }
    }

    /**
     * Order of output: main dex groups, an optional fresh dex, secondary groups, and then the
     * trailing classes as the final list (without multidex, in the last dex when they fit). Each
     * list becomes one ImmutableDexFile for the target API.
     */
    public final List<DexFile> buildDexFiles(int target)
    {
        IWrapperLoggable logger = WrapperSetup.getLogger();
        DexWeightTracker dexWeightTracker = DexWeightTracker.getInstance();
        // out holds one class list per dex. currDexIndex is the 1-based index the weight tracker
        // uses for the list currently being filled.
        List<List<ClassDef>> out = new ArrayList<>();
        List<ClassDef> currList = new ArrayList<>();
        Map<String, List<ClassDef>> groupsByOuterClass = new HashMap<>();
        out.add(currList);
        int currDexIndex = 1;

        // Group every class with its outermost class so they can be added to the same dex
        Set<ClassDef> mainAndSecondaryClasses = new HashSet<>(mainDexClasses);
        mainAndSecondaryClasses.addAll(secondaryDexClasses);
        for (ClassDef clz : mainAndSecondaryClasses)
        {
            String outerClass = outermostClassOf(clz.getType());
            // Only classes with recorded enclosing relations get a group. The loops below place
            // the others as single classes.
            if (outerClass != null)
            {
                if (groupsByOuterClass.containsKey(outerClass))
                    groupsByOuterClass.get(outerClass).add(clz);
                else
                {
                    List<ClassDef> classes = new ArrayList<>();
                    classes.add(clz);
                    groupsByOuterClass.put(outerClass, classes);
                }
            }
        }

        // Descriptors already placed as part of a group, so each group is emitted once, by
        // whichever member is met first. Main classes are processed first, so a group holding any
        // main class is placed with the main dex.
        Set<String> assignedClasses = new HashSet<>();

        // Main dex classes
        for (ClassDef clz : mainDexClasses)
        {
            if (!assignedClasses.contains(clz.getType()))
            {
                String outerClass = outermostClassOf(clz.getType());
                if (outerClass == null)
                    outerClass = clz.getType();
                List<ClassDef> classes = groupsByOuterClass.get(outerClass);
                if (classes != null)
                {
                    for (ClassDef groupedClass : classes)
                        assignedClasses.add(groupedClass.getType());
                }
                if (classes == null)
                {
                    classes = new ArrayList<>();
                    classes.add(clz);
                }
                // The group's weight is built by merging each class's measured weight into the
                // first measurement.
                DexWeight groupWeight = null;
                for (ClassDef groupedClass : classes)
                {
                    if (groupWeight == null)
                    {
                        groupWeight = DexWeightTracker.measure(groupedClass);
                    }
                    else
                    {
                        groupWeight.merge(DexWeightTracker.measure(groupedClass));
                    }
                }
                // Example: if the tracker reports 65520 for the current dex with this group, that
                // is not below 65500, so the group does not fit.
                if (dexWeightTracker.weightWith(currDexIndex, groupWeight) < MAX_DEX_WEIGHT)
                {
                    currList.addAll(classes);
                    dexWeightTracker.add(currDexIndex, groupWeight);
                }
                else
                {
                    // With a layout file, the startup classes continue in a new dex. Otherwise an
                    // error is reported and the group is added to no list.
                    if (layoutOptimized)
                    {
                        WrapperSetup.getLogger().debug("dex layout optimization Current dex is full, continuing startup classes in new dex: " + clz.getType());
                        currList = new ArrayList<>();
                        out.add(currList);
                        currDexIndex++;
                        currList.addAll(classes);
                        dexWeightTracker.add(currDexIndex, groupWeight);
                    }
                    else
                    {
                        WrapperSetup.reportError(new Exception("Main Dex exceeded 64K methods or field references"));
                    }
                }
            }
        }

        WrapperSetup.getLogger().debug("dex layout optimization Current dex size : " + currList.size());
        // A fresh dex is opened when multidex forces it, or when the layout classes all fit in the
        // first dex. In both cases secondary classes do not share the dex that was just filled.
        if (multiDexEnabled && forceNewDex)
        {
            currList = new ArrayList<>();
            out.add(currList);
            currDexIndex++;
        }
        else if (layoutOptimized && currDexIndex == 1)
        { // if the startup classes are less than 64K, create new dex
            currList = new ArrayList<>();
            out.add(currList);
            currDexIndex++;
        }

        // Secondary dex classes
        for (ClassDef clz : secondaryDexClasses)
        {
            // Skips classes already placed as part of a main dex group.
            if (!assignedClasses.contains(clz.getType()))
            {
                String outerClass = outermostClassOf(clz.getType());
                if (outerClass == null)
                    outerClass = clz.getType();
                List<ClassDef> classes = groupsByOuterClass.get(outerClass);
                if (classes != null)
                {
                    for (ClassDef groupedClass : classes)
                        assignedClasses.add(groupedClass.getType());
                }
                if (classes == null)
                {
                    classes = new ArrayList<>();
                    classes.add(clz);
                }
                DexWeight groupWeight = null;
                for (ClassDef groupedClass : classes)
                {
                    if (groupWeight == null)
                    {
                        groupWeight = DexWeightTracker.measure(groupedClass);
                    }
                    else
                    {
                        groupWeight.merge(DexWeightTracker.measure(groupedClass));
                    }
                }
                if (dexWeightTracker.weightWith(currDexIndex, groupWeight) < MAX_DEX_WEIGHT)
                {
                    currList.addAll(classes);
                    dexWeightTracker.add(currDexIndex, groupWeight);
                }
                else
                {
                    // A group that does not fit opens a new dex and goes in without another check,
                    // so a single group over the limit still gets a dex of its own.
                    currList = new ArrayList<>();
                    out.add(currList);
                    currDexIndex++;
                    currList.addAll(classes);
                    dexWeightTracker.add(currDexIndex, groupWeight);
                }
            }
        }

        // With multidex, trailing classes form their own last list, without grouping or a weight
        // check, even when it is empty. Without it they join the last dex while it has room.
        List<ClassDef> trailingClassList = new ArrayList<>();
        DexWeight trailingWeight = new DexWeight();

        for (ClassDef clz : trailingClasses)
        {
            trailingClassList.add(clz);
            trailingWeight.merge(DexWeightTracker.measure(clz));
        }

        // If the trailing classes do not fit, they get a list of their own. Without multidex that
        // makes out hold more than one list, which triggers the error below.
        if (!multiDexEnabled && dexWeightTracker.weightWith(currDexIndex, trailingWeight) < MAX_DEX_WEIGHT)
        {
            currList.addAll(trailingClassList);
            dexWeightTracker.add(currDexIndex, trailingWeight);
        }
        else
        {
            out.add(trailingClassList);
        }
        logger.debug(dexWeightTracker.toString());
        // Without multidex, a second list means the classes could not fit in one dex.
        if (out.size() > 1
                && !multiDexEnabled)
        {
            WrapperSetup.reportError(new Exception("Your method count exceeds 65K, therefore your project needs to be configured with multiDexEnabled set to true."));
        }
        List<DexFile> resDexFiles = new ArrayList<>();

        for (List<ClassDef> dexClassList : out)
        {
            // Opcodes for the target API level decide which instruction set each dex file is built
            // with.
            resDexFiles.add(new ImmutableDexFile(Opcodes.forApi(target), dexClassList));
        }

        return resDexFiles;
    }

    private String outermostClassOf(String clz)
    {
        // Walks the inner-to-outer links up to the top. If Lp/A$B$C; maps to Lp/A$B; and that maps
        // to Lp/A;, the result is Lp/A;. A class that appears only as an outer class returns
        // itself, and a class with no recorded relation returns null, which callers treat as a
        // lone class.
        if (outerClassByInner.containsKey(clz))
        {
            String current = clz;
            // Keep searching until not found
            while (outerClassByInner.containsKey(current))
                current = outerClassByInner.get(current);
            return current;
        }
        else if (innerClassesByOuter.containsKey(clz))
            return clz;
        else
            return null;
    }

    public final void removeTrailingClasses(Set<ClassDef> trailingSet)
    {
        // Removes by ClassDef equality, and classes not in the trailing set are ignored.
        trailingClasses.removeAll(trailingSet);
    }
}
