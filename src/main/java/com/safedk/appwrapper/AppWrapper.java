/*
 * Command-line entry that chooses a task from the first argument. Three utility modes (encrypt a
 * list, list a dex, combine jars) each take exactly two paths and hand them to JarTools or
 * WrapperSetup. Every other first argument goes to wrap, which asks setRunMode to configure a
 * WrapperSetup and find the config path's index, then loads WrapperConfig from that path. wrap
 * then reads the build info and turns config properties into lists and flags for WrapperSetup.run.
 * Build info and output directories sit in static fields, which the getters return as null until
 * wrap has set them.
 */
package com.safedk.appwrapper;

import com.safedk.appwrapper.logging.IWrapperLoggable;
import com.safedk.appwrapper.logging.WrapperLogger;
import belnodor.tools.JarTools;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Read arguments and initiate the wrapping
 * 
 */
public class AppWrapper {	

    /*
    The current build information.
    */
    private static String buildInfo;

    /*
    The directory containing output files.
    */
    private static String outputDirectory;

    /**
     * The directory containing dex output files.
     */
    private static String dexOutputDirectory;


    /**
     * Entry point to the application
     * @param args the program arguments
     */
    public static void main(String[] args) throws Exception {

        // Without this check, reading args[0] below would throw ArrayIndexOutOfBoundsException
        // instead of giving a clear message.
        if (args.length == 0) {
            throw new IllegalArgumentException("no arguments were supplied");
        }

        switch (args[0]) {
            case "--encrypt-list": {
                encryptList(args);
                break;
            }
            case "--list-main": {
                listDexFile(args);
                break;
            }
            case "--combine-jars": {
                combineJars(args);
                break;
            }
            // Any unmatched first argument ends up here, whether it is a run-mode flag such as
            // --full-dex or a bare config path; setRunMode decides which.
            default: {
                AppWrapper.wrap(args, new WrapperLogger());
                break;
            }
        }
    }

    private static void combineJars(String[] args) {

        if (args.length != 3) {
            throw new IllegalArgumentException("expected 3 arguments, found " + args.length);
        }

        // An IOException ends the run with an error, so the calling build sees the failure.
        try {
            WrapperSetup.combineJars(args[1], args[2]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

    }

    /**
     * Runs a debug task to list the contents of a dex file
     * @param args the given arguments to the program. expects 3:
     *             --list-main followed by two file paths
     */
    private static void listDexFile(String[] args) {
        // Each utility mode needs exactly the flag plus two paths, for example ["--list-main",
        // "a", "b"].
        if (args.length != 3) {
            throw new IllegalArgumentException("expected 3 arguments, found " + args.length);
        }

        try {
            JarTools.listDex(args[1], args[2]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void encryptList(String[] args) {
        if (args.length != 3) {
            throw new IllegalArgumentException("expected 3 arguments, found " + args.length);
        }

        // Unlike the other two utility modes, this call is made with no IOException handler, so
        // the compiler shows it declares no checked IOException.
        JarTools.encryptList(args[1], args[2]);
    }

    /**
     * Given inputs, starts the wrapping process
     * @param args the arguments provided to the program
     * @param arg_logger the logger
     * @throws Exception exceptions if any
     */
    public static void wrap(String[] args, IWrapperLoggable arg_logger) throws Exception {

        WrapperSetup setup = new WrapperSetup();
        
        // runMode is the index of the config path. It is 1 when args[0] is a known flag, as with
        // ["--only-analyze", "cfg"], and 0 when the single argument is the path itself.
        int runMode = setRunMode(setup, args);

        
        // load must run before readBuildInfo and every getProperty below, because they all read
        // this same singleton.
        WrapperConfig config = WrapperConfig.getInstance().load(args[runMode]);
        
        List<String> classpath = null, safedkClasspath = null, resourceList = null;
        String sdksListPath, permissionsPath;
        sdksListPath = permissionsPath = null;
        boolean create_multidex, must_use_safedk_multidex, is_debug, minimal_main_dex, is_ilog, offline_mode;
        // Every flag starts true, and each is then switched off or recomputed from its property.
        create_multidex = must_use_safedk_multidex = is_debug = minimal_main_dex = is_ilog = offline_mode = true;
        String multidexKeepPath = null;
        String sdks_versions, baselineProfileDexLayoutFile;
        sdks_versions = baselineProfileDexLayoutFile = null;
        readBuildInfo();
        
        outputDirectory = config.getProperty("output_dir");
        dexOutputDirectory = config.getProperty("dex_output_dir");
        
        if (config.getProperty("input_classpath") != null) {
            // Splits on the platform path separator (":" on Unix, ";" on Windows). If the property
            // is absent, the list stays null and is passed to run as null.
            classpath = Arrays.asList(config.getProperty("input_classpath").split(File.pathSeparator));
        }

        if (config.getProperty("safedk_input_classpath") != null) {
            safedkClasspath = Arrays.asList(config.getProperty("safedk_input_classpath").split(File.pathSeparator));
        }

        if (config.getProperty("manifest_path") != null) {
                resourceList = Arrays.asList(config.getProperty("manifest_path").split(File.pathSeparator));
        }
        
        setup.setVersion(config.getProperty("version_name"), config.getProperty( "version_code"));

        String bootClasspath = config.getProperty("boot_classpath");
        String resourcesDir = config.getProperty("resources_dir");
        sdksListPath = config.getProperty("sdks_list_path");
        permissionsPath = config.getProperty("permissions_path");

        String create_multidex_str = config.getProperty("support_multidex");
        // create_multidex, must_use_safedk_multidex and is_debug are turned off only by a present
        // value that is not "true" in any case. For example, "yes" turns the flag off, while an
        // absent property leaves it true.
        if(create_multidex_str != null && !Boolean.parseBoolean(create_multidex_str))
            create_multidex = false;
        
        String must_use_safedk_multidex_str = config.getProperty("must_use_safedk_multidex");
        if(must_use_safedk_multidex_str != null && !Boolean.parseBoolean(must_use_safedk_multidex_str))
        	must_use_safedk_multidex = false;
        
        multidexKeepPath = config.getProperty("multidex_keep_path");
        
        String is_debug_str = config.getProperty("is_debug_build");
        if(is_debug_str != null && !Boolean.parseBoolean(is_debug_str))
            is_debug = false;

        String minimal_main_dex_str = config.getProperty("minimal_main_dex");
        // minimal_main_dex is the reverse: an absent property or any value other than "true" turns
        // it off.
        if(minimal_main_dex_str == null || !Boolean.parseBoolean(minimal_main_dex_str))
            minimal_main_dex = false;

        String is_ilog_str = config.getProperty("is_ilog");
        // is_ilog and offline_mode below are true only when the property exists and parses as
        // true.
        is_ilog = is_ilog_str != null && Boolean.parseBoolean(is_ilog_str);
        
        String outputDir = config.getProperty("output_dir");
        String map_path = config.getProperty("proguard_mapping_path");

        sdks_versions = config.getProperty("sdks_versions_path");

        baselineProfileDexLayoutFile = config.getProperty("baseline_profile_dex_layout_file");

        String offline_mode_str = config.getProperty("offline_mode");
        offline_mode = offline_mode_str != null && Boolean.parseBoolean(offline_mode_str);
            
        // Arguments are positional, so their order here must match WrapperSetup.run's parameter
        // order exactly.
        setup.run(classpath, bootClasspath, safedkClasspath, resourcesDir, resourceList, sdksListPath, permissionsPath, create_multidex, must_use_safedk_multidex, multidexKeepPath, is_debug,
                minimal_main_dex, is_ilog, sdks_versions, baselineProfileDexLayoutFile, offline_mode, arg_logger);
    }

    /**
     * Configures the setup according to the run mode argument.
     * Returns the number of the argument containing the config path
     */
    private static int setRunMode(WrapperSetup setup, String[] args) {

        if (args.length == 0) {
            throw new IllegalArgumentException("No arguments found");
        }

        // Each recognized flag switches off parts of the setup and expects exactly two arguments.
        // In this code, --dex-no-manifest and --no-manifest make the same calls.
        switch (args[0]) {
            case "--full-dex": {
                assertArgumentCount(args.length, 2);
                return 1;
            }
            case "--dex-no-app-class": {
                // These setup changes happen before the count check, but a wrong count throws and
                // aborts the run anyway.
                setup.skipManifest();
                setup.skipApplicationClass();
                assertArgumentCount(args.length, 2);
                return 1;
            }
            case "--dex-no-manifest": {
                assertArgumentCount(args.length, 2);
                setup.skipManifest();
                return 1;
            }
            case "--new-manifest": {
                assertArgumentCount(args.length, 2);
                setup.skipDex();
                setup.enableNewManifest();
                return 1;
            }
            case "--no-manifest": {
                assertArgumentCount(args.length, 2);
                setup.skipManifest();
                return 1;
            }
            case "--only-analyze": {
                assertArgumentCount(args.length, 2);
                setup.skipManifest();
                setup.skipDex();
                // Manifest, dex and output are all disabled, so this mode only analyzes.
                setup.setAnalyzeOnly();
                setup.disableOutput();
                return 1;
            }
        }

        // no run mode argument found
        assertArgumentCount(args.length, 1);
        // A first argument that is no flag is taken as the config path, so it must be the only
        // argument. For example, ["--foo", "cfg"] throws because 2 is not 1.
        return 0;
    }
    

    /**
     * Assert that number of arguments is correct
     * 
     * @param argsLength the actual number of arguments
     * @param correctArgsLength the expected number of arguments
     */
    private static void assertArgumentCount(int argsLength, int correctArgsLength) {

        // The count must match exactly; extra arguments are rejected as firmly as missing ones.
        if (argsLength != correctArgsLength) {
            throw new IllegalArgumentException("Incorrect number of arguments: expected " + correctArgsLength + ", found " + argsLength);
        }

    }

    /**
     * Read the build info file if exists
     */
    private static void readBuildInfo() {
        String buildInfoPath = WrapperConfig.getInstance().getProperty("build_info_path");
        if (buildInfoPath != null) {
            try {
                // The whole file is read into memory at once and decoded as UTF-8. A read failure
                // leaves buildInfo unchanged, which is null on the first run.
                byte[] encBuildInfo = Files.readAllBytes(Paths.get(buildInfoPath));
                buildInfo = new String(encBuildInfo, "UTF-8");
            }
            catch (IOException e) {
                // The build info is optional - just ignore it
            }
        }
    }

    /**
     * Returns null if build_info_path was absent or the file could not be read.
     */
    public static String getBuildInfo() {
        return buildInfo;
    }

    public static String getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * Like getOutputDirectory, this returns null when the config lacks the property or wrap has
     * not run.
     */
    public static String getDexOutputDirectory() {
        return dexOutputDirectory;
    }
}
