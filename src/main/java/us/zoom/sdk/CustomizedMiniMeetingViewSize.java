package us.zoom.sdk;

/**
 * Size of the mini meeting window in pixels, and its right and top margins in dp.
 */
public class CustomizedMiniMeetingViewSize {
    private final int width;
    private final int height;
    private final int rightMargin;
    private final int topMargin;

    /**
     * Values are stored as given; nothing is checked or converted.
     */
    public CustomizedMiniMeetingViewSize(int width, int height, int rightMargin, int topMargin) {
        this.width = width;
        this.height = height;
        this.rightMargin = rightMargin;
        this.topMargin = topMargin;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }
}
