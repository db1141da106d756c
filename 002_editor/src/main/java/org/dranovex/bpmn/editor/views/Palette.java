package org.dranovex.bpmn.editor.views;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.swing.util.mxGraphTransferable;
import com.mxgraph.util.mxCellRenderer;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;

import org.dranovex.bpmn.graph.io.BPMNCodec;
import org.dranovex.bpmn.graph.view.BPMNGraph;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.view.Graph;

/**
 * Entries in titled categories that the user drags onto a diagram. With a folder it is the
 * artifacts palette (one category per folder under it, holding its images) or, with a title, the
 * fragments palette (the fragments saved in it, shown by their PNG images; dropping one inserts
 * the .bpmn saved beside the image).
 */
public class Palette extends JPanel {

	private static final long serialVersionUID = 1L;

	private final File folder;

	private final String title;

	public Palette(String folder, String title) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		this.folder = (folder == null) ? null : new File(folder);
		this.title = title;
	}

	/** A new category at the end. */
	public JPanel addCategory(String name) {
		JPanel category = new JPanel(new GridLayout(0, 2));
		category.setBorder(BorderFactory.createTitledBorder(name));
		add(category);
		return category;
	}

	/** An entry that drags the cells given at the start of each drag, or a plain one. */
	public JLabel addEntry(JComponent category, String text, Icon icon, final Supplier<Object[]> cells) {
		JLabel entry = new JLabel(text, icon, SwingConstants.CENTER);
		entry.setVerticalTextPosition(SwingConstants.BOTTOM);
		entry.setHorizontalTextPosition(SwingConstants.CENTER);
		entry.setToolTipText(text);
		entry.setFont(entry.getFont().deriveFont(10f));
		if (cells != null) {
			entry.putClientProperty("cells", cells);
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(entry, DnDConstants.ACTION_COPY,
					e -> e.startDrag(null, transferable(cells.get())));
		}
		category.add(entry);
		return entry;
	}

	/** What a drag of the cells carries: the cells, placed by their top left corner. */
	static mxGraphTransferable transferable(Object[] cells) {
		Graph graph = new Graph(new GraphModel(null));
		return new mxGraphTransferable(cells, graph.getBoundingBoxFromGeometry(cells));
	}

	/**
	 * True while there is no category folder under the artifacts folder.
	 */
	public boolean isNoCustomCategory() {
		return folders().length == 0;
	}

	/**
	 * Reads the folder again: the artifacts' categories with their images, or the fragments.
	 */
	public void reload() {
		removeAll();
		if (title != null) {
			addCategory(title);
			File[] images = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
			Arrays.sort((images == null) ? images = new File[0] : images);
			for (File png : images)
				addFragmentTemplate(png);
		} else {
			for (File dir : folders()) {
				JPanel category = addCategory(dir.getName());
				File[] images = dir.listFiles(File::isFile);
				Arrays.sort(images);
				for (File image : images) {
					BufferedImage picture = read(image);
					if (picture != null)
						addEntry(category, name(image), icon(picture, 32), () -> new Object[] { artifact(image, picture) });
				}
			}
		}
		revalidate();
		repaint();
	}

	/** The category folders, sorted. */
	public File[] folders() {
		File[] dirs = (folder == null) ? null : folder.listFiles(File::isDirectory);
		if (dirs == null)
			return new File[0];
		Arrays.sort(dirs);
		return dirs;
	}

	/** An image on the diagram is an annotation shown as the image. */
	private static mxCell artifact(File file, BufferedImage image) {
		return vertex("<textAnnotation><text/></textAnnotation>", "textAnnotation;shape=image;image="
				+ file.toURI() + ";verticalLabelPosition=bottom;verticalAlign=top", image.getWidth(), image.getHeight());
	}

	/**
	 * Adds (or renews) the entry of the fragment whose image is png; it inserts the fragment's
	 * first diagram.
	 */
	public void addFragmentTemplate(File png) {
		JComponent category = (JComponent) getComponent(0);
		for (java.awt.Component c : category.getComponents()) {
			if (png.equals(((JComponent) c).getClientProperty(File.class)))
				category.remove(c);
		}
		BufferedImage picture = read(png);
		File bpmn = new File(png.getPath().substring(0, png.getPath().lastIndexOf('.')) + ".bpmn");
		if (picture == null || !bpmn.isFile())
			return;
		JLabel entry = addEntry(category, name(png), icon(picture, 48), () -> {
			BPMNGraph graph = new BPMNGraph(new GraphModel(null));
			try (InputStream in = new FileInputStream(bpmn)) {
				new BPMNCodec(graph).decode(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return graph.getChildCells(graph.getDefaultParent());
		});
		entry.putClientProperty(File.class, png);
	}

	/** A new cell that a drop turns into the element of that XML. */
	static mxCell vertex(String xml, String style, double width, double height) {
		mxCell cell = new mxCell(xml, new mxGeometry(0, 0, width, height), style);
		cell.setVertex(true);
		return cell;
	}

	/** The picture of a cell of that style (an edge between two points, or a shape). */
	static Icon icon(String style, double width, double height, boolean edge) {
		Graph graph = new Graph(new GraphModel(null));
		double scale = Math.min(1, Math.min(36 / width, 28 / height));
		mxCell cell = edge ? new mxCell("", new mxGeometry(), style) : vertex("", style, width * scale, height * scale);
		if (edge) {
			cell.setEdge(true);
			cell.getGeometry().setRelative(true);
			cell.getGeometry().setSourcePoint(new mxPoint(0, 14));
			cell.getGeometry().setTargetPoint(new mxPoint(36, 14));
		}
		graph.addCell(cell);
		return new ImageIcon(mxCellRenderer.createBufferedImage(graph, null, 1, null, true, new mxRectangle(-1, -1, 40, 32)));
	}

	private static Icon icon(BufferedImage image, int size) {
		double scale = Math.min(1, (double) size / Math.max(image.getWidth(), image.getHeight()));
		return new ImageIcon(image.getScaledInstance(Math.max(1, (int) (image.getWidth() * scale)),
				Math.max(1, (int) (image.getHeight() * scale)), Image.SCALE_SMOOTH));
	}

	private static BufferedImage read(File file) {
		try {
			return ImageIO.read(file);
		} catch (IOException e) {
			return null;
		}
	}

	private static String name(File file) {
		String name = file.getName();
		return (name.lastIndexOf('.') > 0) ? name.substring(0, name.lastIndexOf('.')) : name;
	}
}
