package com.google.android.gms.base.x;

public final class R
{
	public static final class color
	{
		public static final int	common_google_signin_btn_text_dark			= 0x7f070010;

		public static final int	common_google_signin_btn_text_dark_default	= 0x7f070000;
		public static final int	common_google_signin_btn_text_dark_disabled	= 0x7f070001;
		public static final int	common_google_signin_btn_text_dark_focused	= 0x7f070002;
		public static final int	common_google_signin_btn_text_dark_pressed	= 0x7f070003;
		public static final int	common_google_signin_btn_text_light			= 0x7f070011;

		public static final int	common_google_signin_btn_text_light_default	= 0x7f070004;
		public static final int	common_google_signin_btn_text_light_disabled= 0x7f070005;
		public static final int	common_google_signin_btn_text_light_focused	= 0x7f070006;
		public static final int	common_google_signin_btn_text_light_pressed	= 0x7f070007;
		public static final int	common_plus_signin_btn_text_dark			= 0x7f070012;

		public static final int	common_plus_signin_btn_text_dark_default	= 0x7f070008;
		public static final int	common_plus_signin_btn_text_dark_disabled	= 0x7f070009;
		public static final int	common_plus_signin_btn_text_dark_focused	= 0x7f07000a;
		public static final int	common_plus_signin_btn_text_dark_pressed	= 0x7f07000b;
		public static final int	common_plus_signin_btn_text_light			= 0x7f070013;

		public static final int	common_plus_signin_btn_text_light_default	= 0x7f07000c;
		public static final int	common_plus_signin_btn_text_light_disabled	= 0x7f07000d;
		public static final int	common_plus_signin_btn_text_light_focused	= 0x7f07000e;
		public static final int	common_plus_signin_btn_text_light_pressed	= 0x7f07000f;
	}

	public static final class drawable
	{
		public static final int	common_ic_googleplayservices										= 0x7f020015;
		public static final int	common_full_open_on_phone											= 0x7f020000;

		public static final int	common_google_signin_btn_icon_dark									= 0x7f020001;
		public static final int	common_google_signin_btn_icon_dark_disabled							= 0x7f020002;
		public static final int	common_google_signin_btn_icon_dark_focused							= 0x7f020003;
		public static final int	common_google_signin_btn_icon_dark_normal							= 0x7f020004;
		public static final int	common_google_signin_btn_icon_dark_pressed							= 0x7f020005;
		public static final int	common_google_signin_btn_icon_light									= 0x7f020006;
		public static final int	common_google_signin_btn_icon_light_disabled						= 0x7f020007;
		public static final int	common_google_signin_btn_icon_light_focused							= 0x7f020008;

		public static final int	common_google_signin_btn_icon_light_normal							= 0x7f020009;
		public static final int	common_google_signin_btn_icon_light_pressed							= 0x7f02000a;
		public static final int	common_google_signin_btn_text_dark									= 0x7f02000b;
		public static final int	common_google_signin_btn_text_dark_disabled							= 0x7f02000c;
		public static final int	common_google_signin_btn_text_dark_focused							= 0x7f02000d;
		public static final int	common_google_signin_btn_text_dark_normal							= 0x7f02000e;
		public static final int	common_google_signin_btn_text_dark_pressed							= 0x7f02000f;
		public static final int	common_google_signin_btn_text_light									= 0x7f020010;
		public static final int	common_google_signin_btn_text_light_disabled						= 0x7f020011;
		public static final int	common_google_signin_btn_text_light_focused							= 0x7f020012;
		public static final int	common_google_signin_btn_text_light_normal							= 0x7f020013;
		public static final int	common_google_signin_btn_text_light_pressed							= 0x7f020014;

		public static final int	common_plus_signin_btn_icon_dark									= 0x7f020016;
		public static final int	common_plus_signin_btn_icon_dark_disabled							= 0x7f020017;
		public static final int	common_plus_signin_btn_icon_dark_focused							= 0x7f020018;
		public static final int	common_plus_signin_btn_icon_dark_normal								= 0x7f020019;
		public static final int	common_plus_signin_btn_icon_dark_pressed							= 0x7f02001a;
		public static final int	common_plus_signin_btn_icon_light									= 0x7f02001b;
		public static final int	common_plus_signin_btn_icon_light_disabled							= 0x7f02001c;
		public static final int	common_plus_signin_btn_icon_light_focused							= 0x7f02001d;
		public static final int	common_plus_signin_btn_icon_light_normal 							= 0x7f02001e;
		public static final int	common_plus_signin_btn_icon_light_pressed							= 0x7f02001f;
		public static final int	common_plus_signin_btn_text_dark									= 0x7f020020;
		public static final int	common_plus_signin_btn_text_dark_disabled							= 0x7f020021;
		public static final int	common_plus_signin_btn_text_dark_focused							= 0x7f020022;
		public static final int	common_plus_signin_btn_text_dark_normal								= 0x7f020023;
		public static final int	common_plus_signin_btn_text_dark_pressed							= 0x7f020024;
		public static final int	common_plus_signin_btn_text_light									= 0x7f020025;
		public static final int	common_plus_signin_btn_text_light_disabled							= 0x7f020026;
		public static final int	common_plus_signin_btn_text_light_focused							= 0x7f020027;
		public static final int	common_plus_signin_btn_text_light_normal							= 0x7f020028;
		public static final int	common_plus_signin_btn_text_light_pressed							= 0x7f020029;
	}

	public static final class string
	{
		public static final int	common_google_play_services_api_unavailable_text					= 0x7f050001;
		public static final int	common_google_play_services_enable_button							= 0x7f050002;
		public static final int	common_google_play_services_enable_text								= 0x7f050003;
		public static final int	common_google_play_services_enable_title							= 0x7f050004;
		public static final int	common_google_play_services_install_button							= 0x7f050005;
		public static final int	common_google_play_services_install_text_phone						= 0x7f050006;
		public static final int	common_google_play_services_install_text_tablet						= 0x7f050007;
		public static final int	common_google_play_services_install_title							= 0x7f050008;
		public static final int	common_google_play_services_invalid_account_text					= 0x7f050009;
		public static final int	common_google_play_services_invalid_account_title					= 0x7f05000a;
		public static final int	common_google_play_services_network_error_text						= 0x7f05000b;
		public static final int	common_google_play_services_network_error_title						= 0x7f05000c;
		public static final int	common_google_play_services_notification_ticker						= 0x7f05000d;
		public static final int	common_google_play_services_resolution_required_text				= 0x7f05000e;
		public static final int	common_google_play_services_resolution_required_title				= 0x7f05000f;
		public static final int	common_google_play_services_restricted_profile_text					= 0x7f050010;
		public static final int	common_google_play_services_restricted_profile_title				= 0x7f050011;
		public static final int	common_google_play_services_sign_in_failed_text						= 0x7f050012;
		public static final int	common_google_play_services_sign_in_failed_title					= 0x7f050013;
		public static final int	common_google_play_services_unsupported_text						= 0x7f050014;
		public static final int	common_google_play_services_unsupported_title						= 0x7f050015;
		public static final int	common_google_play_services_update_button							= 0x7f050016;
		public static final int	common_google_play_services_update_text								= 0x7f050017;
		public static final int	common_google_play_services_update_title							= 0x7f050018;
		public static final int	common_google_play_services_updating_text							= 0x7f050019;
		public static final int	common_google_play_services_updating_title							= 0x7f05001a;
		public static final int	common_google_play_services_wear_update_text						= 0x7f05001b;
		public static final int	common_open_on_phone												= 0x7f05001c;
		public static final int	common_signin_button_text											= 0x7f05001d;
		public static final int	common_signin_button_text_long										= 0x7f05001e;
	}

	public static final class id
	{
		public static final int	auto																= 0x7f090006;
		public static final int	dark																= 0x7f090007;
		public static final int	icon_only															= 0x7f090003;
		public static final int	light																= 0x7f090008;
		public static final int	standard															= 0x7f090004;
		public static final int	wide																= 0x7f090005;
	}

	public static final class styleable
	{
		public static final int[]	SignInButton	= new int[] { 0x7f010006, 0x7f010007, 0x7f010008 };

		public static final int		SignInButton_buttonSize							= 0x00000000;
		public static final int		SignInButton_colorScheme						= 0x00000001;
		public static final int		SignInButton_scopeUris							= 0x00000002;
	}

	public static final class attr
	{
		public static final int	buttonSize															= 0x7f010006;
		public static final int	colorScheme															= 0x7f010007;
		public static final int	scopeUris															= 0x7f010008;
	}
}
