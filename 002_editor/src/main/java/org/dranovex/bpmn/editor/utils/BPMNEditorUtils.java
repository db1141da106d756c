/*
 * Exports the diagram of a graph component as an OpenDocument text file. The default parent's
 * cells are rendered to an image on white at scale 1, its size is turned into centimetres and
 * capped at 17 cm wide, and a zip package is written with the media type, a fixed manifest, a
 * content document embedding the picture, and the PNG itself. CONTENT's two %.3f placeholders take
 * the frame's width and then its height.
 */
package org.dranovex.bpmn.editor.utils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.mxgraph.util.mxCellRenderer;

import org.dranovex.bpmn.graph.swing.BPMNGraphComponent;
import org.dranovex.bpmn.graph.view.BPMNGraph;

/**
 * Helpers of the BPMN editor; the default page format is the viewer's.
 */
public class BPMNEditorUtils extends org.dranovex.bpmn.viewer.BPMNEditorUtils {

	private static final String MIMETYPE = "application/vnd.oasis.opendocument.text";

	/**
	 * Declares the package root's media type and its other two entries; each path listed here is
	 * one that createODTFile writes.
	 */
	private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
			+ "<manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"" + MIMETYPE + "\"/>"
			+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
			+ "<manifest:file-entry manifest:full-path=\"Pictures/diagram.png\" manifest:media-type=\"image/png\"/>"
			+ "</manifest:manifest>";

	private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
			+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
			+ " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
			+ " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\""
			+ " xmlns:xlink=\"http://www.w3.org/1999/xlink\" office:version=\"1.2\"><office:body><office:text><text:p>"
			+ "<draw:frame draw:name=\"diagram\" text:anchor-type=\"as-char\" svg:width=\"%.3fcm\" svg:height=\"%.3fcm\">"
			+ "<draw:image xlink:href=\"Pictures/diagram.png\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\"/>"
			+ "</draw:frame></text:p></office:text></office:body></office:document-content>";

	/**
	 * Writes an OpenDocument text holding the image of the component's diagram (at 96 pixels to
	 * the inch, at most 17 cm wide). An empty diagram writes nothing.
	 */
	public static void createODTFile(BPMNGraphComponent graphComponent, String filename) {
		BPMNGraph graph = graphComponent.getGraph();
		BufferedImage image = mxCellRenderer.createBufferedImage(graph, new Object[] { graph.getDefaultParent() }, 1,
				Color.WHITE, graphComponent.isAntiAlias(), null, graphComponent.getCanvas());
		if (image == null)
			return;
		// Pixels become centimetres at 96 per inch: an image of 1200 × 600 px gives 31.75 × 15.875
		// cm.
		double width = image.getWidth() * 2.54 / 96, height = image.getHeight() * 2.54 / 96;
		// A wider image is scaled down keeping its ratio: 31.75 × 15.875 cm become 17 × 8.5 cm.
		if (width > 17) {
			height = height * 17 / width;
			width = 17;
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(filename))) {
			// the first entry, stored: the package's type
			byte[] mimetype = MIMETYPE.getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			// ZipOutputStream requires the size and CRC of a STORED entry to be set before
			// putNextEntry.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
			zip.write(MANIFEST.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("content.xml"));
			// Locale.ROOT keeps a decimal point in the sizes, for example "17.000cm", whatever the
			// default locale is.
			zip.write(String.format(Locale.ROOT, CONTENT, width, height).getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("Pictures/diagram.png"));
			ImageIO.write(image, "png", zip);
			zip.closeEntry();
		} catch (IOException e) {
			// A failed write is only printed, so the caller gets no sign of it.
			e.printStackTrace();
		}
	}
}
