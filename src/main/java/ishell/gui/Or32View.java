/*
 * Shows the symbols of an ELF binary in a two-column table of name and size, next to a box of size
 * totals. loadFile parses the file with the CDT ELF parser, writes the text, data and BSS sizes
 * into the box and hands the binary to the table viewer. The content provider then turns each
 * symbol into a name-ordered node and notifies its listeners, which update the total label.
 * Clicking a column header sets the sorter's column and flips the table's sort direction, which
 * the sorter reads on every comparison. Selection changes and Ctrl+A sum the selected sizes, and
 * the resolve button demangles node names in place with CPPFilt.
 */
package ishell.gui;

import ishell.util.Logging;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Category;
import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.utils.CPPFilt;
import org.eclipse.cdt.utils.elf.parser.ElfBinaryObject;
import org.eclipse.cdt.utils.elf.parser.ElfParser;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Class for an Openrisc elf-file viewer with sorting and various other
 * convenient features
 * 
 * 
 */
public class Or32View extends Composite {
	protected Category log = Logging.get(Or32View.class);

	protected TableViewer   tableView;
	protected TableColumn   symbolColumn;
	protected TableColumn   sizeColumn;
	
	/**
	 * Shared with both header listeners, which set its column before refreshing the viewer.
	 */
	protected Or32Sorter or32Sorter = new Or32Sorter();
	
	protected Label totalSizeLabel;
	protected Label textSizeLabel;
	protected Label dataSizeLabel;
	protected Label bssSizeLabel;
	protected Label selectionSizeLabel;
	
	protected Or32ContentProvider contentProvider = new Or32ContentProvider();
	protected Or32LabelProvider   labelProvider = new Or32LabelProvider();
	
	protected Composite infoBox;
	
	/**
	 * Holds the binary from the last successful loadFile; it is reset to null at the start of each
	 * load.
	 */
	protected ElfBinaryObject file;
	
	/**
	 * Natural order is by name only, so the provider's TreeSet treats two symbols with the same
	 * name as one node. TreeSet.add keeps the node added first, so a later duplicate's size is
	 * neither shown nor counted in the total.
	 */
	class Or32Node implements Comparable<Object> {
		protected String name;
		protected long size;
		
		public Or32Node(String name, long size) {
			this.name = name;
			this.size = size;
		}
		
		public int compareTo(Object obj) {
			Or32Node other = (Or32Node)obj;
			return name.compareTo(other.getName());
		}
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public long getSize() {
			return size;
		}
	}
	
	class Or32ContentProvider implements IStructuredContentProvider {
		protected Set<Or32ContentProviderListener> listeners = new HashSet<Or32ContentProviderListener>();
		protected ElfBinaryObject object;
		/**
		 * Name-ordered, which fixes the order getElements returns before the sorter has a column.
		 */
		protected SortedSet<Or32Node> nodes = new TreeSet<Or32Node>();
		
		public void dispose() {
			
		}
		
		public void addListener(Or32ContentProviderListener listener) {
			listeners.add(listener);
		}
		
		public void removeListener(Or32ContentProviderListener listener) {
			listeners.remove(listener);
		}
		
		/**
		 * Sums over the deduplicated nodes, so it returns 0 for an empty symbol table and counts a
		 * repeated name once.
		 */
		public long getTotalSize() {
			long totalSize = 0;
			for(Or32Node node : this.nodes) {
				totalSize += node.getSize();
			}
			
			return totalSize;
		}
		
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			log.debug("Input changed: viewer: " + viewer + ", oldInput: " + oldInput + ", input: " + newInput);
			
			// A null input returns before the node set is cleared, so the previous file's rows and
			// total stay in place.
			if(newInput == null) {
				log.warn("No input available.");
				return;
			}
			
			this.object = (ElfBinaryObject)newInput;
			// Cleared before refilling so that a second loaded file replaces the first one's
			// symbols rather than merging with them.
			this.nodes.clear();
			
			// Create a list of all the symbols to be displayed
			IBinaryParser.ISymbol[] symbols = this.object.getSymbols();
			log.debug("Got " + symbols.length + " symbols");
			
			for(int i = 0;i < symbols.length;i++) {
				this.nodes.add(new Or32Node(symbols[i].getName(), symbols[i].getSize()));
			}
			
			// notify all listeners
			log.debug("Notifying " + this.listeners.size() + " listeners");
			// Listeners run only after the node set is rebuilt, so getTotalSize in the total-size
			// listener sees the new symbols.
			for(Or32ContentProviderListener listener : this.listeners) {
				listener.inputChanged(this, this.object);
			}
		}
		
		/**
		 * Ignores its argument and always returns the set built by the last inputChanged.
		 */
		public Object[] getElements(Object inputElement) {
			return this.nodes.toArray();
		}
		
		public Set<Or32Node> getNodes() {
			return this.nodes;
		}
	}
	
	interface Or32ContentProviderListener {
		void inputChanged(Or32ContentProvider provider, ElfBinaryObject object);
	}
	
	class Or32LabelProvider implements ITableLabelProvider {
		protected Set<ILabelProviderListener> listeners = new HashSet<ILabelProviderListener>();
		
		public void dispose() {
			
		}
		
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}
		
		/**
		 * Column 0 is the Symbol column and column 1 the Size column, matching the order in which
		 * the constructor creates them.
		 */
		public String getColumnText(Object element, int columnIndex) {
			Or32Node node = (Or32Node)element;
			if(columnIndex == 0) {
				return node.getName();
			} else if(columnIndex == 1) {
				return String.valueOf(node.getSize());
			} else {
				return "";
			}
		}
		
		public void addListener(ILabelProviderListener listener) {
			this.listeners.add(listener);
		}
		
		public void removeListener(ILabelProviderListener listener) {
			this.listeners.remove(listener);
		}
	}
	
	static class Or32Sorter extends ViewerSorter {
		public enum Column { SYMBOL, SIZE };
		
		protected Column column;
		
		public Or32Sorter() { 
			super(); 
		}
		
		public void setColumn(Column column) {
			this.column = column;
		}
		
		public Column getColumn() {
			return this.column;
		}
		
		/**
		 * With no column set yet, result stays 0 for every pair. Example: sizes 10 and 20 compare
		 * to -1; with direction SWT.UP that is returned as is, so the 10 row comes first, and any
		 * other direction negates it to 1.
		 */
		public int compare(Viewer viewer, Object element1, Object element2) {
			int result = 0;
			TableViewer tableViewer = (TableViewer)viewer;
			
			Or32Node node1 = (Or32Node)element1;
			Or32Node node2 = (Or32Node)element2;
			
			if(this.column == Column.SYMBOL) {
				result = node1.getName().compareTo(node2.getName());
			} else if(this.column == Column.SIZE) {
				// Compares the two long sizes numerically, giving -1, 0 or 1.
				result = BigInteger.valueOf(node1.getSize()).compareTo(BigInteger.valueOf(node2.getSize()));
			}
			
			return tableViewer.getTable().getSortDirection() == SWT.UP ? result : (result*-1);
		}
	};
	
	/**
	 * Lays out the view as two grid columns: the symbol table, which takes the spare space, on the
	 * left and the info box of labels and the resolve button on the right.
	 */
	public Or32View(Composite parent, int style) {
		super(parent, style);

		// "inline" margins to fit in the tab
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 6;
		setLayout(gridLayout);
		
		// create the table viewer
		this.tableView = new TableViewer(this, style | SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		this.tableView.setContentProvider(this.contentProvider);
		this.tableView.setLabelProvider(this.labelProvider);
		this.tableView.setSorter(this.or32Sorter);
		this.tableView.getTable().setHeaderVisible(true);
		this.tableView.getTable().setLinesVisible(true);
		
		// add ctrl+a as selection shortcut
		this.tableView.getTable().addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
				// Matches only when Ctrl is the sole modifier and the key is lowercase 'a'.
				if((event.stateMask == SWT.CTRL) && (event.keyCode == 'a')) {
					// select all items in table
					Or32View.this.tableView.getTable().selectAll();
					// The summary is refreshed here because SWT does not send selection events for
					// a programmatic selectAll, so the selection-changed listener would not run.
					StructuredSelection selection = (StructuredSelection)Or32View.this.tableView.getSelection();
					updateSelectionSize(selection);
				}
			}
			
			public void keyReleased(KeyEvent event) {
				// do nothing
			}
		});
		
		// add table columns
		GridData layout = new GridData();
		layout.horizontalAlignment = SWT.FILL;
		layout.grabExcessHorizontalSpace = true;
		layout.verticalAlignment = SWT.FILL;
		layout.grabExcessVerticalSpace = true;
		this.tableView.getTable().setLayoutData(layout);
		
		this.symbolColumn = new TableColumn(this.tableView.getTable(), SWT.LEFT);
		this.symbolColumn.setText("Symbol");
		this.symbolColumn.setWidth(600);
		this.symbolColumn.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Anything other than ascending, including the initial no-direction state, becomes
				// ascending, so the first click sorts ascending and later clicks alternate.
				int direction = Or32View.this.tableView.getTable().getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP;
				
				Or32View.this.tableView.getTable().setSortDirection(direction);
				Or32View.this.tableView.getTable().setSortColumn(Or32View.this.symbolColumn);
				Or32View.this.or32Sorter.setColumn(Or32Sorter.Column.SYMBOL);
				// refresh makes the viewer sort again with the sorter's new column and the table's
				// new direction.
				Or32View.this.tableView.refresh();
			}
		});
		
		this.sizeColumn = new TableColumn(this.tableView.getTable(), SWT.LEFT);
		this.sizeColumn.setText("Size");
		this.sizeColumn.setWidth(100);
		this.sizeColumn.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Same toggle as the Symbol header; switching from the other column keeps the
				// current direction and only flips it.
				int direction = Or32View.this.tableView.getTable().getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP;
				
				Or32View.this.tableView.getTable().setSortDirection(direction);
				Or32View.this.tableView.getTable().setSortColumn(Or32View.this.sizeColumn);
				Or32View.this.or32Sorter.setColumn(Or32Sorter.Column.SIZE);
				Or32View.this.tableView.refresh();
			}
		});
		
		// create the info box
		infoBox = new Composite(this, style);
		// The info box fills vertically but keeps its natural width, so the table column takes the
		// remaining width.
		GridData infoBoxLayout = new GridData(GridData.FILL_VERTICAL);
		infoBoxLayout.grabExcessVerticalSpace = true;
		infoBox.setLayoutData(infoBoxLayout);
		
		GridLayout infoBoxGrid = new GridLayout(2, false);
		infoBox.setLayout(infoBoxGrid);
		
		Label label = new Label(this.infoBox, style);
		label.setText("Total size:");
		label.setLayoutData(new GridData());
		
		this.totalSizeLabel = new Label(this.infoBox, style);
		this.totalSizeLabel.setText("0");
		this.totalSizeLabel.setLayoutData(new GridData());
		
		// this is for updating the summarized size
		this.contentProvider.addListener(new Or32ContentProviderListener() {
			public void inputChanged(Or32ContentProvider provider, ElfBinaryObject object) {
				// Runs after each non-null input change, with the provider already holding the new
				// nodes.
				Or32View.this.totalSizeLabel.setText(String.valueOf(provider.getTotalSize()));
				// Lays out the info box and then the whole view, so the label's width fits the
				// longer number.
				Or32View.this.totalSizeLabel.getParent().layout();
				Or32View.this.totalSizeLabel.getParent().getParent().layout();
			}
		});
		
		
		label = new Label(this.infoBox, style);
		label.setText("Text:");
		label.setLayoutData(new GridData());
		
		this.textSizeLabel = new Label(infoBox, style);
		this.textSizeLabel.setText("0");
		this.textSizeLabel.setLayoutData(new GridData());
		
		label = new Label(this.infoBox, style);
		label.setText("Data:");
		label.setLayoutData(new GridData());
		
		this.dataSizeLabel = new Label(infoBox, style);
		this.dataSizeLabel.setText("0");
		this.dataSizeLabel.setLayoutData(new GridData());
		
		label = new Label(this.infoBox, style);
		label.setText("BSS:");
		label.setLayoutData(new GridData());
		
		this.bssSizeLabel = new Label(infoBox, style);
		this.bssSizeLabel.setText("0");
		this.bssSizeLabel.setLayoutData(new GridData());
		
		label = new Label(this.infoBox, style);
		label.setText("Size of selection:");
		label.setLayoutData(new GridData());
		
		this.selectionSizeLabel = new Label(infoBox, style);
		this.selectionSizeLabel.setText("0");
		this.selectionSizeLabel.setLayoutData(new GridData());
		
		// whenever the selection changes the selection size should be updated
		this.tableView.addSelectionChangedListener(new ISelectionChangedListener() {
			// The cast relies on TableViewer always reporting a StructuredSelection.
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection selection = (StructuredSelection)event.getSelection();
				updateSelectionSize(selection);
			}
		});
		
		// create the 'resolve symbols' button
		Button button = new Button(this.infoBox, style);
		button.setText("Resolve symbols");
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		// The button spans both label columns of the info box.
		layoutData.horizontalSpan = 2;
		button.setLayoutData(layoutData);
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Or32View.this.resolveSymbols();
			}
		});
		
	}
	
	/**
	 * Sums the size of every selected node; an empty selection shows 0. Relaying out the parent
	 * and grandparent resizes the label for the new text, as in the total-size listener.
	 */
	protected void updateSelectionSize(StructuredSelection selection) {
		long selectionSize = 0;
		for(Or32Node node : (List<Or32Node>)selection.toList()) {
			selectionSize += node.getSize();
		}
		
		this.selectionSizeLabel.setText(String.valueOf(selectionSize));
		this.selectionSizeLabel.getParent().layout();
		this.selectionSizeLabel.getParent().getParent().layout();
	}
	
	/**
	 * Loads the elf-file filename ane sets it to the viewer
	 * @param filename
	 */
	public boolean loadFile(String filename) {
		// Returns false and leaves the table unchanged when the name is null, parsing throws, or
		// the parser returns null. Otherwise it sets the section labels and then the viewer input.
		log.debug("Loading .or32 file " + filename);
		
		if(filename == null) {
			log.warn("No filename available. Skipping .or32 loading");
			return false;
		}
		
		Path path = new Path(filename);
		
		// Cleared first so that a failed parse does not leave the previous binary in the field.
		file = null;
		try {
			// try to parse the file with cdt
			file = (ElfBinaryObject)new ElfParser().getBinary(path);
		} catch (IOException e) {
			log.error("Could not parse .or32 file " + filename + ": " + e, e);
			return false;
		}
		
		if(file == null) {
			log.warn("Unable to parse elf file: " + filename);
			return false;
		}
		
		// set text/data/bss sizes in info box
		textSizeLabel.setText(String.format("%d", file.getText()));
		// The section sizes come from the parsed binary itself, not from summing the symbol sizes,
		// so they can differ from the total.
		dataSizeLabel.setText(String.format("%d", file.getData()));
		bssSizeLabel.setText(String.format("%d", file.getBSS()));

		// setInput triggers inputChanged, which rebuilds the nodes, updates the total label and
		// lays the info box out again for the new section sizes.
		this.tableView.setInput(file);
		
		log.debug("OK, .or32 file loaded: " + filename);
		
		return true;
	}
	
	/**
	 * Resolve symbols
	 */
	public void resolveSymbols() {
		log.debug("Resolving .or32 symbols");

		// Each node's name is replaced by CPPFilt's output, and the viewer is then refreshed so
		// the rows show the new names.
		Thread resolverThread = new Thread(new Runnable() {
			public void run() {
				try {
					CPPFilt cppFilt = new CPPFilt();
					for(Or32Node node : Or32View.this.contentProvider.getNodes()) {
						// The stored name is passed to getFunction and the result becomes the
						// node's new name.
						String resolvedName = cppFilt.getFunction(node.getName());
						node.setName(resolvedName);
					}
					cppFilt.dispose();
					
					// this will cause the whole table to be refreshed
					// which might cause performance problems with a large number of
					// Or32Nodes
					Or32View.this.tableView.refresh();
				} catch(Throwable e) {
					// Any Throwable is logged, so a demangler failure leaves the names resolved so
					// far unchanged.
					log.warn("Error while resolving symbols: " + e, e);
				}
			}
		});
		// run executes the runnable directly on the calling thread rather than starting a new one,
		// so the names change and the table refreshes before resolveSymbols returns.
		resolverThread.run();
		
	}
}
