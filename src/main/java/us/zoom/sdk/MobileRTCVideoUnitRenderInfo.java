/*
 * Adds border, audio-off, user name, background colour and aspect settings to a unit's percentage
 * placement.
 */
package us.zoom.sdk;

/**
 * Placement and look of one video unit.
 */
public class MobileRTCVideoUnitRenderInfo extends MobileRTCRenderInfo {
    public boolean is_border_visible;
    public boolean is_show_audio_off;
    /**
     * The only setting that starts on; the other settings start false or 0.
     */
    public boolean is_username_visible = true;
    public int backgroud_color;
    public int aspect_mode;

    public MobileRTCVideoUnitRenderInfo(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        super(xPercent, yPercent, widthPercent, heightPercent);
    }
}
