/*
 * Re-exports the XML file icon from Icons under this class.
 */
package org.dranovex.asaf;

import javax.swing.Icon;

public class Constants {

	public static final Icon FILE_ICON_XML = Icons.FILE_ICON_XML;
}
