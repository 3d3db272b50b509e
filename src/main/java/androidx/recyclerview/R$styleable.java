/*
 * Holds attribute ID arrays and index constants for reading styled attributes. Each int[] lists
 * attribute resource IDs, and each RecyclerView_ int names a position in the RecyclerView array.
 * The RecyclerView array and its indices are assigned in the static initializer, while the other
 * arrays are set inline.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    /**
     * Assigned only in the static block. It has twelve entries, so valid indices run from 0 to 11.
     */
    public static int[] RecyclerView;
    public static int RecyclerView_android_clipToPadding;
    public static int RecyclerView_android_descendantFocusability;
    public static int RecyclerView_android_orientation;
    public static int RecyclerView_fastScrollEnabled;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable;
    public static int RecyclerView_fastScrollVerticalThumbDrawable;
    public static int RecyclerView_fastScrollVerticalTrackDrawable;
    public static int RecyclerView_layoutManager;
    public static int RecyclerView_reverseLayout;
    public static int RecyclerView_spanCount;
    public static int RecyclerView_stackFromEnd;
    /**
     * No index fields for these arrays are declared in this class.
     */
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903084, 2130903624};
    public static int[] FontFamily = {2130903526, 2130903527, 2130903528, 2130903529, 2130903530, 2130903531, 2130903532};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903524, 2130903533, 2130903534, 2130903535, 2130904179};
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = {16843173, 16844052};

    static {
        // Order matters here: each RecyclerView_ index below is a position in this array, so
        // inserting or reordering an entry shifts every later index. For example,
        // RecyclerView_spanCount = 10 selects the eleventh ID.
        int[] recyclerViewAttrs = {16842948, 16842987, 16842993, 2130903484, 2130903485, 2130903486, 2130903487, 2130903488, 2130903634, 2130903912, 2130903967, 2130903973};
        RecyclerView = recyclerViewAttrs;
        // Index 0 equals the int field default, but it is still set explicitly like the others.
        int orientationIndex = 0;
        RecyclerView_android_orientation = orientationIndex;
        RecyclerView_android_clipToPadding = 1;
        RecyclerView_android_descendantFocusability = 2;
        RecyclerView_fastScrollEnabled = 3;
        RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        RecyclerView_fastScrollVerticalThumbDrawable = 6;
        RecyclerView_fastScrollVerticalTrackDrawable = 7;
        RecyclerView_layoutManager = 8;
        RecyclerView_reverseLayout = 9;
        RecyclerView_spanCount = 10;
        // Index 11 is the last slot of the twelve-entry array.
        RecyclerView_stackFromEnd = 11;
    }
}
