package us.zoom.sdk;

/**
 * Where a unit sits in its video view, in percent of the view (0 to 100).
 */
public class MobileRTCRenderInfo {
    /**
     * Percent of view width, multiplied before dividing: 25 in a 1080 px view gives 270 px.
     */
    public int xPercent;
    public int yPercent;
    public int widthPercent;
    public int heightPercent;

    /**
     * Values are stored as given; nothing here checks the 0 to 100 range.
     */
    public MobileRTCRenderInfo(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
    }
}
