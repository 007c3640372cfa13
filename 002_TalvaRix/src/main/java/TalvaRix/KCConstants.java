/*
 * Collects shared constants: resource folder paths for three screen sizes, layout borders,
 * alignment flags, item kind codes and menu offsets. The private constructor keeps the class from
 * being instantiated.
 */
package TalvaRix;

public class KCConstants {
	/***************************************************************
	* DECLARATIONS
	**************************************************************/
	// Locations of resources
	public static final String images128_160 = "/KCsdk/images128x160";
	public static final String images176_220 = "/TalvaRix/images176_220";
	public static final String images240_320 = "/TalvaRix/image240_320";

	public static final int DATE_FIELD = 6;

	public static final int DATE_FIELD_LENGTH = 8;

	public static final int KC_HORIZONTAL_BORDER = 5;

	public static final int MB_BORDER = 5;

	/**
	 * Not final, so it can be reassigned at runtime, and every reader sees the new value.
	 */
	public static int KC_VERTICAL_BORDER = 25;

	/**
	 * Alignment values are distinct powers of two so they can be OR-ed together; the arrow
	 * painter's SetPosition tests the same numbers with bit masks.
	 */
	public static final int KC_ALIGN_VCENTRE = 1;

	public static final int KC_ALIGN_RIGHT = 2;

	public static final int KC_ALIGN_LEFT = 4;

	public static final int KC_ALIGN_TOP = 8;

	public static final int KC_ALIGN_BOTTOM = 16;

	public static final int KC_ALIGN_HCENTRE = 64;

	/**
	 * Item kind codes run consecutively from 10 to 17.
	 */
	public static final int KC_ITEM_IMAGEITEM = 10;

	public static final int KC_ITEM_TEXTFIELD = 11;

	public static final int KC_ITEM_STRINGITEM = 12;

	public static final int KC_ITEM_GAUGE = 13;

	public static final int KC_ITEM_DATEFIELD = 14;

	public static final int KC_ITEM_CUSTOMITEM = 15;

	public static final int KC_ITEM_CHOICEGROUP = 16;

	public static final int KC_ITEM_SPACER = 17;

	public static final byte seperatorItemOffset = 2;

	public static final byte menuItemOffset = 2;


	/***************************************************************
	* CONSTRUCTORS
	**************************************************************/
	private KCConstants() {
	}
}
