/*
 * Wraps the root element of a markers answer: per-marker attributes are read by index as raw
 * strings, while the owner's position is converted to degrees.
 */
package co.branevio.veam31000015;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The social server's markers answer: the owner's place and the checked-in users. */
public class MarkerXml {
	private Element root;
	private NodeList markers;

	public MarkerXml(Element root) {
		this.root = root;
		// getElementsByTagName matches marker elements at any depth below the root, in document
		// order.
		this.markers = root.getElementsByTagName("marker");
	}

	public int getNumberOfMarkers() {
		return markers.getLength();
	}

	public String getSocialUserIdAt(int index) {
		return ((Element) markers.item(index)).getAttribute("social_user_id");
	}

	public String getNameAt(int index) {
		return ((Element) markers.item(index)).getAttribute("name");
	}

	public String getLatitudeAt(int index) {
		return ((Element) markers.item(index)).getAttribute("latitude");
	}

	public String getLongitudeAt(int index) {
		return ((Element) markers.item(index)).getAttribute("longitude");
	}

	public String getImageUrlAt(int index) {
		return ((Element) markers.item(index)).getAttribute("image_url");
	}

	/** In degrees; the answer gives millionths of a degree. */
	public double getOwnerLatitude() {
		// For example, an owner_latitude of 12500000 becomes 12.5 degrees.
		return VeamUtil.parseInt(root.getAttribute("owner_latitude")) / 1000000.0;
	}

	public double getOwnerLongitude() {
		return VeamUtil.parseInt(root.getAttribute("owner_longitude")) / 1000000.0;
	}
}
