package com.CallaVel.FillTheFridgeTest;

/** Android resource IDs. */
public final class R {
	private R() { /* avoid instantiation */ }

	public static final class mipmap {
		private mipmap() { /* avoid instantiation */ }

		public static int app_icon = 2131755008;

		public static int app_icon_round = 2131755009;

	}

	public static final class string {
		private string() { /* avoid instantiation */ }

		public static int app_name = 2131951665;

	}

}
