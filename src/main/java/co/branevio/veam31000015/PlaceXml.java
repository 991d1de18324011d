/*
 * Reads the place elements of a places answer by index.
 */
package co.branevio.veam31000015;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The social server's places answer, nearest first; values are the strings as sent. */
public class PlaceXml {
	private NodeList places;

	public PlaceXml(Element root) {
		// Matches place elements at any depth below the root.
		this.places = root.getElementsByTagName("place");
	}

	public int getNumberOfPlaces() {
		return places.getLength();
	}

	public String getLocationNameAt(int index) {
		return ((Element) places.item(index)).getAttribute("name");
	}

	public String getLatitudeAt(int index) {
		return ((Element) places.item(index)).getAttribute("latitude");
	}

	public String getLongitudeAt(int index) {
		return ((Element) places.item(index)).getAttribute("longitude");
	}
}
