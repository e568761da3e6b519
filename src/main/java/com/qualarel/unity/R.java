package com.qualarel.unity;

public final class R
{
	private R() {}

	public static final class style
	{
		private style() {}
		public static final int Theme_NativeShareTransparent = 0x7f13013b;
	}

	public static final class layout
	{
		public static final int native_share_custom_dialog_holder;
		public static final int native_share_grid_element;
		public static final int native_share_grid_view;

		// Assigned in a static block so that the values are not inlined as compile-time constants
		static
		{
			native_share_custom_dialog_holder = 0x7f0d004c;
			native_share_grid_element = 0x7f0d004d;
			native_share_grid_view = 0x7f0d004e;
		}

		private layout() {}
	}

	public static final class id
	{
		public static final int native_share_app_icon;
		public static final int native_share_app_name;
		public static final int native_share_grid_view_holder;

		// Assigned in a static block so that the values are not inlined as compile-time constants
		static
		{
			native_share_app_icon = 0x7f0a0102;
			native_share_app_name = 0x7f0a0103;
			native_share_grid_view_holder = 0x7f0a0104;
		}

		private id() {}
	}
}
