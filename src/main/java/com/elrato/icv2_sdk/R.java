package com.elrato.icv2_sdk;

public final class R {

    private R() {
    }

	public static final class layout {

		public static int activity_player = 0x7f0a001d;

		private layout() {
		}
	}

	public static final class id {

		public static int progressBar = 0x7f070155;

		public static int modeText = 0x7f07013d;

		public static int playerSurface = 0x7f070152;

		public static int playImage = 0x7f070150;

		public static int stream2 = 0x7f0701a2;
		public static int stream1 = 0x7f0701a1;
		public static int stream0 = 0x7f0701a0;

		public static int streamText = 0x7f0701a3;
		public static int streamView = 0x7f0701a4;

		private id() {
		}
	}

	public static final class drawable {

		public static int icon_play = 0x7f0600bf;

		public static int icon_back = 0x7f0600be;

		private drawable() {
		}
	}

	public static final class string {

		public static int app_name = 0x7f0e006b;

		private string() {
		}
	}
}
