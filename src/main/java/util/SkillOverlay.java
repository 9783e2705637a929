/*
 * Draws SkillOverlayItems on a map. addOverlay picks a red, yellow or green pin from the item's
 * skill level, anchors it and stores the item, then calls populate so ItemizedOverlay reads the
 * items back through size() and createItem. Tapping an item opens a dialog with its title and
 * snippet.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;

import de.galtalio.fuxx_student.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List for managing skill drawings on a map.
 */
public class SkillOverlay extends ItemizedOverlay<SkillOverlayItem> {

	/**
	 * The index ItemizedOverlay passes to createItem and onTap is the position in this list.
	 */
	private final List<SkillOverlayItem> overlays = new ArrayList<SkillOverlayItem>();
	/**
	 * Stays null with the one-argument constructor. addOverlay and onTap both use it, so they need
	 * the constructor that takes a context.
	 */
	private Context mContext;

	
	public SkillOverlay(Drawable defaultMarker) {
		super(boundCenter(defaultMarker));
	}

	public SkillOverlay(Drawable defaultMarker, Context context) {
		super(boundCenter(defaultMarker));
		mContext = context;
	}
	
	/**
	 * Adds a new overlay to the list and redraws screen.
	 * @param overlay Overlay to add to list.
	 */
	public void addOverlay(SkillOverlayItem overlay) {
		int drawableID;
		switch (overlay.getSkillLevel()) {
		case RED:
			drawableID = R.drawable.pin_red;
			break;
		case YELLOW:
			drawableID = R.drawable.pin_yellow;
			break;
		// Any level other than RED or YELLOW gets the green pin.
		default:
		case GREEN:
			drawableID = R.drawable.pin_green;
			break;
		}
		Drawable drawable = mContext.getResources().getDrawable(drawableID);
		// Bounds of (0, -h, w, 0) put the pin's bottom-left corner on the point. A 30 by 40 pin
		// gives (0, -40, 30, 0).
		drawable.setBounds(0, -drawable.getIntrinsicHeight(),
				drawable.getIntrinsicWidth(), 0);
		overlay.setMarker(drawable);
		overlays.add(overlay);
		// populate must run after every change to the list, before the overlay draws or handles
		// taps.
		populate();
	}

	@Override
	protected SkillOverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	/**
	 * Shows a popup message for the tapped overlay
	 */
	@Override
	protected boolean onTap(int i) {
		SkillOverlayItem item = overlays.get(i);
		new AlertDialog.Builder(mContext)
		.setTitle(item.getTitle())
		.setMessage(item.getSnippet())
		.setIcon(item.getDrawableID())
		.setPositiveButton("OK", null)
		.show();
		// Returning true marks the tap as handled.
		return true;
	}
}
