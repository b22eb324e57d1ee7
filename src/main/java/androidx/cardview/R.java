package androidx.cardview;

/**
 * Wrapper class that holds the resource IDs used by CardView.
 */
public final class R
{
  /**
   * No public constructor. Only static fields.
   */
  private R()
  {
  }

  /**
   * Resource IDs needed for CardView.
   */
  public static final class attr
  {

    private attr()
    {
    }

    /**
     * attr for card_view:cardViewStyle.
     */
    public static final int cardViewStyle = 0x7f040078;

    /**
     * attr for card_view:cardBackgroundColor.
     */
    public static final int cardBackgroundColor = 0x7f040071;

    /**
     * attr for card_view:cardCornerRadius.
     */
    public static final int cardCornerRadius = 0x7f040072;

    /**
     * attr for card_view:cardElevation.
     */
    public static final int cardElevation = 0x7f040073;

    /**
     * attr for card_view:cardMaxElevation.
     */
    public static final int cardMaxElevation = 0x7f040075;

    /**
     * attr for card_view:cardPreventCornerOverlap.
     */
    public static final int cardPreventCornerOverlap = 0x7f040076;

    /**
     * attr for card_view:cardUseCompatPadding.
     */
    public static final int cardUseCompatPadding = 0x7f040077;

    /**
     * attr for card_view:contentPadding.
     */
    public static final int contentPadding = 0x7f0400c9;

    /**
     * attr for card_view:contentPaddingLeft.
     */
    public static final int contentPaddingLeft = 0x7f0400cb;

    /**
     * attr for card_view:contentPaddingRight.
     */
    public static final int contentPaddingRight = 0x7f0400cc;

    /**
     * attr for card_view:contentPaddingTop.
     */
    public static final int contentPaddingTop = 0x7f0400cd;

    /**
     * attr for card_view:contentPaddingBottom.
     */
    public static final int contentPaddingBottom = 0x7f0400ca;
  }

  /**
   * Resource IDs needed for CardView.
   */
  public static final class style
  {
    private style()
    {
    }

    /**
     * Style for CardView.
     */
    public static final int CardView = 0x7f1100e5;

    /**
     * Base style for CardView.
     */
    public static final int Base_CardView = 0x7f110012;

    /**
     * Style for light CardView.
     */
    public static final int CardView_Light = 0x7f1100e7;

    /**
     * Style for dark CardView.
     */
    public static final int CardView_Dark = 0x7f1100e6;
  }

  /**
   * Resource IDs needed for CardView.
   */
  public static final class styleable
  {
    private styleable()
    {
    }

    /**
     * Attributes for CardView.
     * {@see #CardView_android_minWidth}
     * {@see #CardView_android_minHeight}
     * {@see #CardView_cardBackgroundColor}
     * {@see #CardView_cardCornerRadius}
     * {@see #CardView_cardElevation}
     * {@see #CardView_cardMaxElevation}
     * {@see #CardView_cardUseCompatPadding}
     * {@see #CardView_cardPreventCornerOverlap}
     * {@see #CardView_contentPadding}
     * {@see #CardView_contentPaddingLeft}
     * {@see #CardView_contentPaddingRight}
     * {@see #CardView_contentPaddingTop}
     * {@see #CardView_contentPaddingBottom}
     */
    public static final int[] CardView = {
            android.R.attr.minWidth,// android:minWidth
            android.R.attr.minHeight,// android:minHeight
            attr.cardBackgroundColor,// card_view:cardBackgroundColor
            attr.cardCornerRadius,// card_view:cardCornerRadius
            attr.cardElevation,// card_view:cardElevation
            attr.cardMaxElevation,// card_view:cardMaxElevation
            attr.cardPreventCornerOverlap,// card_view:cardPreventCornerOverlap
            attr.cardUseCompatPadding,// card_view:cardUseCompatPadding
            attr.contentPadding,// card_view:contentPadding
            attr.contentPaddingBottom,// card_view:contentPaddingBottom
            attr.contentPaddingLeft,// card_view:contentPaddingLeft
            attr.contentPaddingRight,// card_view:contentPaddingRight
            attr.contentPaddingTop // card_view:contentPaddingTop
    };

    /**
     * attr for card_view:contentPaddingTop.
     */
    public static final int CardView_contentPaddingTop = 12;

    /**
     * attr for card_view:contentPaddingRight.
     */
    public static final int CardView_contentPaddingRight = 11;

    /**
     * attr for card_view:contentPaddingLeft.
     */
    public static final int CardView_contentPaddingLeft = 10;

    /**
     * attr for card_view:contentPaddingBottom.
     */
    public static final int CardView_contentPaddingBottom = 9;

    /**
     * attr for card_view:contentPadding.
     */
    public static final int CardView_contentPadding = 8;

    /**
     * attr for card_view:cardUseCompatPadding.
     */
    public static final int CardView_cardUseCompatPadding = 7;

    /**
     * attr for card_view:cardPreventCornerOverlap.
     */
    public static final int CardView_cardPreventCornerOverlap = 6;

    /**
     * attr for card_view:cardMaxElevation.
     */
    public static final int CardView_cardMaxElevation = 5;

    /**
     * attr for card_view:cardElevation.
     */
    public static final int CardView_cardElevation = 4;

    /**
     * attr for card_view:cardCornerRadius.
     */
    public static final int CardView_cardCornerRadius = 3;

    /**
     * attr for card_view:cardBackgroundColor.
     */
    public static final int CardView_cardBackgroundColor = 2;

    /**
     * attr for android:minHeight.
     */
    public static final int CardView_android_minHeight = 1;

    /**
     * attr for android:minWidth.
     */
    public static final int CardView_android_minWidth = 0;
  }

  /**
   * Resource IDs needed for CardView.
   */
  public static final class dimen
  {
    private dimen()
    {
    }

    /**
     * Inset width for the compat shadow
     */
    public static final int cardview_compat_inset_shadow = 0x7f070050;

    /**
     * default CardView elevation
     */
    public static final int cardview_default_elevation = 0x7f070051;

    /**
     * default CardView radius
     */
    public static final int cardview_default_radius = 0x7f070052;
  }

  /**
   * Resource IDs needed for CardView.
   */
  public static final class color
  {
    private color()
    {
    }

    /**
     * default color for background
     */
    public static final int cardview_dark_background = 0x7f060028;

    /**
     * default color for background
     */
    public static final int cardview_light_background = 0x7f060029;

    /**
     * default shadow end color.
     */
    public static final int cardview_shadow_end_color = 0x7f06002a;

    /**
     * default shadow start color.
     */
    public static final int cardview_shadow_start_color = 0x7f06002b;
  }
}
