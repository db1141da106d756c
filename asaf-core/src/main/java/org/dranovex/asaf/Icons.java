/*
 * Loads one icon, resources/icons/xml.png beside the class, at class initialisation.
 */
package org.dranovex.asaf;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icons {

	public static final Icon FILE_ICON_XML = new ImageIcon(Icons.class.getResource("resources/icons/xml.png"));
}
