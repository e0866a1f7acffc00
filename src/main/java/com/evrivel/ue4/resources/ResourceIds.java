/*
 * Groups integer resource ids into nested classes for layouts, view ids and strings, so callers
 * can refer to them by name instead of by a bare number. All fields are compile-time constants.
 */
package com.evrivel.ue4.resources;

/**
 * Resource ids for layouts, views and strings.
 */
public final class ResourceIds {
	/**
	 * Because these are static final int literals, the compiler copies each value into the code
	 * that uses it, so a changed value only takes effect once that code is recompiled.
	 */
	public static final class Layouts
	{
		public static final int cua_main   = 0x7f030000;
		public static final int cua_splash = 0x7f030001;
	}

	/**
	 * Ids for the progress frame, progress bar, status text and action button that make up the
	 * content download view.
	 */
	public static final class ViewIds
	{
		public static final int		progress_frame				= 0x7f090009;
		public static final int		pb_content_progress			= 0x7f09000a;
		public static final int		tv_content_download_status_desc	= 0x7f09000b;
		public static final int		btn_content_action			= 0x7f09000c;
	}

	/**
	 * Message and button-label ids for the update, download, error and start steps; the constants
	 * are not listed in numeric order.
	 */
	public static final class Strings
	{
		public static final int		cua_start_game										= 0x7f050037;
		public static final int		cua_btn_exit										= 0x7f050027;
		public static final int		cua_check_update									= 0x7f050028;
		public static final int		cua_check_update_done_up_to_date					= 0x7f050029;
		public static final int		cua_check_update_done_with_objs_to_download			= 0x7f05002a;
		public static final int		cua_dlg_btn_continue								= 0x7f05002b;
		public static final int		cua_dlg_btn_exit									= 0x7f05002c;
		public static final int		cua_dlg_content_mobile_download						= 0x7f05002d;
		public static final int		cua_dlg_content_mobile_download_unknown_size		= 0x7f05002e;
		public static final int		cua_dlg_title_mobile_download						= 0x7f05002f;
		public static final int		cua_download_obb_or_so								= 0x7f050030;
		public static final int		cua_error_occurred									= 0x7f050031;
		public static final int		cua_error_title										= 0x7f050032;
		public static final int		cua_game_ready										= 0x7f050033;
		public static final int		cua_load_game_so									= 0x7f050034;
		public static final int		cua_release_resource								= 0x7f050035;
		public static final int		cua_replace_with_updated_resources					= 0x7f050036;
	}
}
