package util;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * This class holds the geopoint, color code and description for one drawing on the map.
 */
public class SkillOverlayItem extends OverlayItem {
	/**
	 * Selects the pin colour in SkillOverlay.addOverlay.
	 */
	public enum SkillLevel {
		GREEN, YELLOW, RED
	}

	private final SkillLevel skillLevel;
	/**
	 * Resource shown as the icon in the tap dialog. It is independent of skillLevel.
	 */
	private final int drawableID;

	public SkillOverlayItem(GeoPoint point, String title, String snippet,
			SkillLevel skillLevel, int drawableID) {
		super(point, title, snippet);
		this.skillLevel = skillLevel;
		this.drawableID = drawableID;
	}

	public SkillLevel getSkillLevel() {
		return this.skillLevel;
	}
	
	public int getDrawableID() {
		return this.drawableID;
	}

}
