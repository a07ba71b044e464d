/*
 * Builds a two-tab Swing demo of the custom Editor: the first tab shows a plain Buffer loaded from
 * a resource or a chosen file, and the second shows an ExtBuffer page with per-line styles, regex
 * keyword colouring and clickable links that swap in example pages. init wires the pieces in a
 * fixed order: editors and the shared find style, then menus, layout, listeners, styles and text,
 * and last it clears undo. Right-click popups are built on first use and run fold, search and
 * highlight operations on the editor that was clicked. l2Page records which page l2 shows, so
 * popup 2 offers a back item only on example pages.
 */
package textComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.text.Segment;

import textComponent.bean.Highlight;
import textComponent.buffer.Buffer;
import textComponent.buffer.DefaultMarkManager;
import textComponent.buffer.ExtBuffer;
import textComponent.component.BookMarkKeyHandler;
import textComponent.component.CommandLineMouseHandler;
import textComponent.component.DefaultKeyHandler;
import textComponent.component.Editor;
import textComponent.component.MarkComponent;
import textComponent.component.ScrollPane;
import textComponent.event.FoldChangeEvent;
import textComponent.event.FoldChangeListener;
import textComponent.event.HyperlinkEvent;
import textComponent.event.HyperlinkListener;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;
import textComponent.painter.CharacterStyle;
import textComponent.painter.KeyWord;
import textComponent.painter.KeyWordsRender;
import textComponent.search.EditorSearchImp;
import textComponent.search.FindCondition;
import textComponent.search.FindReplaceProcess;
import textComponent.util.CharSequenceImp;
import textComponent.util.CharacterStyleUtil;
import textComponent.util.KeyWordSet;
import textComponent.util.SafeUtil;

/**
 * Frame that owns both editors; every inner class reads its fields, so those fields must exist
 * before the listeners, menus or actions that use them are created.
 */
public class FunctionDemo1 extends JFrame {
    /**
     * Editor of the first tab, backed by a plain Buffer; popup 1 casts its mouse handler back to
     * the CommandLineMouseHandler installed in init.
     */
    private Editor l1;

    /**
     * Editor of the second tab, backed by an ExtBuffer; the fold listener and ColorSetting cast
     * its buffer to ExtBuffer, so they depend on that buffer type.
     */
    private Editor l2;

    private ScrollPane s1;

    private ScrollPane s2;

    private JButton selectFile;

    private JFileChooser fileChooser;

    /**
     * Toggle for bookmarks; its Action is the shared MenuFunctionAction set in installListener.
     */
    private CheckMenuItem mark;

    private JPopupMenu popup2;

    private JPopupMenu popup1;

    /**
     * Created in initPopupMenu2 but not added there; displayPopupMenu2 adds or removes it on each
     * right click, according to l2Page.
     */
    private JMenuItem back;

    /**
     * 行号
     */
    private CheckMenuItem lineNumber;

    /**
     * 折叠标签线
     */
    private CheckMenuItem fold;

    private CharacterStyle title;

    /**
     * Orange style for every line of the initial l2 page after the first.
     */
    private CharacterStyle content;

    /**
     * Page ids stored in l2Page; only the two example ids make the back item visible.
     */
    private static final short l2Main = 1;

    private static final short l2Example1 = 2;

    private static final short l2Example2 = 3;

    /**
     * Each l2 loader assigns this at its end, in the finally block for the two stream readers, so
     * it changes even when reading stops partway.
     */
    private short l2Page; // 当前l2右键的页

    private static final String newLine = "\n";

    /**
     * Raw list of FindItem objects, reused across searches and cleared at the start of every
     * showFindDialog call.
     */
    private List findList = new ArrayList();

    /**
     * Search settings shared by both editors; created in init with the downward direction, and
     * only the search text is changed per search.
     */
    private FindCondition condition;

    public FunctionDemo1() {
        init();
    }

    /**
     * Creates the editors first because menus, listeners, DemoRender1 and ColorSetting all read
     * l1, l2, s1 or s2. The call order after that is required: initMenu creates the items that
     * installListener binds, and initStyle creates the styles that initText uses.
     */
    private void init() {
        // l1
        l1 = new Editor(new Buffer());
        l1.setBackground(new Color(227, 232, 233));
        l1.setMouseHandler(new CommandLineMouseHandler(l1));
        // The same style object is registered under the name findStyle on both editors;
        // FindItem.getStyleName returns that name, which is how search results pick up this grey
        // underlined look.
        CharacterStyle findStyle = new CharacterStyle();
        findStyle.setBackground(new Color(212, 212, 212));
        findStyle.setUnderline(true);
        l1.getHighlightManager().registerHighlightStyle("findStyle", findStyle);
        condition = new FindCondition();
        condition.setDown(true);

        // l2
        l2 = new Editor(new ExtBuffer());
        l2.setRender(new DemoRender1(l2.getBuffer()));
        l2.getHighlightManager().registerHighlightStyle("findStyle", findStyle);

        // Each editor keeps at most 100 undo steps.
        l1.setUndoLimit(100);
        l2.setUndoLimit(100);

        s1 = new ScrollPane(l1);
        s2 = new ScrollPane(l2);
        selectFile = new JButton("选择文件");
        fileChooser = new JFileChooser("c:\\");

        // initMenu must come before installListener, which calls setAction on mark, lineNumber and
        // fold; with the order swapped those fields would still be null.
        initMenu();
        layoutFrame();
        // Any exception while wiring listeners is only traced, so the frame is still shown, though
        // some handlers may be missing.
        try {
            installListener();
        } catch (Exception e) {
            DebugTracer.trace(e);
        }
        DebugTracer.getTraceObj().trace(DefaultTraceImp.DEBUG_LEVEL, "wo", "tester", "get here!!");
        // title derives its font from l2's default style, so l2 must exist here, and the styles
        // must exist before initText inserts styled lines.
        initStyle();
        initText();
        setSize(900, 600);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setVisible(true);
        // Undo is cleared after the text is loaded, so the initial insertions cannot be undone as
        // if they were edits.
        l1.clearUndo();
        l2.clearUndo();
        l1.getHighlightManager().addHighlights(null);

        CharacterStyle s = new CharacterStyle();
        CharacterStyle parent = new CharacterStyle();
        CharacterStyle root = new CharacterStyle();
        root.setBackground(this.l1.getBackground());
        s.setParent(parent);
        CharacterStyleUtil.setRootParent(s, root);
        CharacterStyleUtil.getBackground(s);
        CharacterStyleUtil.getFont(s);
        CharacterStyleUtil.getForeground(s);
    }

    /**
     * Builds the two styles for the initial l2 page; content changes only the colour, so it keeps
     * the editor's font.
     */
    private void initStyle() {
        title = new CharacterStyle();
        title.setFont(this.l2.getDefaultStyle().getFont().deriveFont(Font.BOLD));

        content = new CharacterStyle();
        content.setColor(Color.ORANGE);
    }

    /**
     * The first tab uses GridBagLayout and the second uses BorderLayout, where s2 fills the
     * centre.
     */
    private void layoutFrame() {
        JTabbedPane tabs = new JTabbedPane(SwingConstants.TOP);
        JPanel performanceP = new JPanel(new GridBagLayout());
        JPanel functionP = new JPanel(new BorderLayout());

        // 第一个gridbaglayout:
        Insets in_l1 = new Insets(5, 5, 5, 5);
        Insets in_selFile = new Insets(5, 5, 5, 5);
        // The scroll pane sits in row 0 with weights 1.0 and BOTH fill, so it takes all extra
        // space; the button in row 1 has zero weight and no fill, so it keeps its natural size at
        // the bottom.
        GridBagConstraints g_l1 = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, in_l1, 0, 0);
        GridBagConstraints g_selectFile = new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH,
                GridBagConstraints.NONE, in_selFile, 0, 0);
        performanceP.add(s1, g_l1);
        performanceP.add(selectFile, g_selectFile);

        functionP.add(s2);

        tabs.add("性能展示", performanceP);
        tabs.add("功能展示", functionP);
        getContentPane().add(tabs);
    }

    /**
     * Registers every listener; it runs after initMenu and after both scroll panes exist.
     */
    private void installListener() {
        // 监听打开文件的事件
        selectFile.addActionListener(new OpenAction());

        // 增加菜单功能的监听
        Action menuFunction = new MenuFunctionAction();
        // A single MenuFunctionAction serves all three items and tells them apart by event source;
        // creating it also attaches the mark components to both scroll panes.
        mark.setAction(menuFunction);
        lineNumber.setAction(menuFunction);
        fold.setAction(menuFunction);

        // 监听l2的超链接
        HyperlinkListener l = new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Event types are compared as the raw ints 0, 1 and 2.
                switch (e.getEventType()) {
                case 0: // 进入链接
                    l2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    break;
                case 1: // 离开链接
                    l2.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                    break;
                case 2: // 点击链接
                        // Only the exact URLs example1 and example2 load a page; a click on any
                        // other link changes nothing.
                        if ("example1".equals(e.getUrl())) {
                            loadL2Example1File();
                        } else if ("example2".equals(e.getUrl())) {
                            loadL2Example2File();
                        }
                    break;
                }
            }
        };
        l2.addHyperlinkListener(l);
        // Both mouse listeners forward every click; the display methods themselves ignore
        // everything but the right button.
        l2.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                displayPopupMenu2(e);
            }
        });

        l1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                displayPopupMenu1(e);
            }
        });

        // Bolds the header line of a fold while it is collapsed and clears that line's style when
        // it is expanded.
        l2.addFoldChangeListener(new FoldChangeListener() {
            // The buffer is read and cast once, when the listener is created.
            private ExtBuffer buffer = (ExtBuffer) l2.getBuffer();

            public void foldChanged(FoldChangeEvent event) {
                if (event.getType() == 0) { // 折叠
                    int line = event.getStart() - 1;
                    int stt = buffer.getLineStartOffset(line);
                    int len = buffer.getLineLength(line);
                    // An empty header line is skipped, so no zero-length style is set.
                    if (len > 0) {
                        Font f = l2.getFont().deriveFont(Font.BOLD);
                        buffer.setStyle(stt, len, new CharacterStyle(null, false, f, null));
                    }
                } else {
                    int line = event.getStart() - 1;
                    int stt = buffer.getLineStartOffset(line);
                    int len = buffer.getLineLength(line);
                    // Setting a null style removes every style on the whole header line, including
                    // colours set earlier through ColorSetting.
                    buffer.setStyle(stt, len, null);
                }
            }

            public void foldStructureChanged() {
                System.out.println("foldStructureChanged!!");
            }
        });
    }

    /**
     * Builds the menu bar. The three check items have no actions until installListener sets them.
     */
    private void initMenu() {
        JMenuBar bar = new JMenuBar();
        JMenu functionMenu = new JMenu("功能设定");
        mark = new CheckMenuItem("打开标签功能");
        lineNumber = new CheckMenuItem("显示行号");
        fold = new CheckMenuItem("显示折叠标签");

        functionMenu.add(mark, 0);
        functionMenu.add(lineNumber, 1);
        functionMenu.add(fold, 2);

        JMenu colorMenu = new JMenu("颜色设定");
        ColorSetting set = new ColorSetting();
        // The colour items carry blank text and show their colour as background; ColorSetting
        // reads that background back from the event source, so the spaces only give the item its
        // width.
        JMenuItem c1 = new JMenuItem("           ");
        c1.setBackground(Color.RED);
        c1.addActionListener(set);
        JMenuItem c2 = new JMenuItem("           ");
        c2.setBackground(Color.ORANGE);
        c2.addActionListener(set);
        JMenuItem c3 = new JMenuItem("           ");
        c3.setBackground(Color.BLUE);
        c3.addActionListener(set);
        JMenuItem c4 = new JMenuItem("           ");
        c4.setBackground(Color.CYAN);
        c4.addActionListener(set);
        JMenuItem c5 = new JMenuItem("           ");
        c5.setBackground(Color.GRAY);
        c5.addActionListener(set);
        colorMenu.add(c1);
        colorMenu.add(c2);
        colorMenu.add(c3);
        colorMenu.add(c4);
        colorMenu.add(c5);

        bar.add(functionMenu);
        bar.add(colorMenu);
        setJMenuBar(bar);
    }

    /**
     * l1 gets resource 123.txt without styles, and l2 gets its initial page.
     */
    private void initText() {
        l1.clearContents();
        loadFileInStream(FunctionDemo1.class.getResourceAsStream("123.txt"), l1);
        loadL2InitFile();
    }

    /**
     * Reads l2Init.txt line by line. A newline is inserted before every line except the first, so
     * the text has no trailing newline. The separator goes through l2.insert, while the line text
     * goes straight to the buffer with the style chosen by getStyle.
     */
    private void loadL2InitFile() {
        l2.clearContents();

        BufferedReader reader = null;
        String line = null;
        short cnt = 0;
        Buffer buffer = l2.getBuffer();

        InputStream is = FunctionDemo1.class.getResourceAsStream("l2Init.txt");
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                if (cnt > 0) {
                    l2.insert(buffer.getLength(), newLine);
                }
                l2.getBuffer().insert(buffer.getLength(), line, getStyle(cnt));
                cnt++;
            }
        } catch (IOException e) {
            DebugTracer.trace(e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                DebugTracer.trace(e);
            }
            // Runs even when reading fails: it marks the main page as shown, makes l2 read-only
            // and clears undo.
            l2Page = l2Main;
            l2.setEditable(false); // 不可编辑
            l2.clearUndo();
        }
    }

    /**
     * Loads l2Example1.txt and gives each line its own style, all derived from its 1-based counter
     * n: colour cs[n % 3], a boolean flag that is true on even n, font fonts[n % 6], and the
     * weight from getFontStyle(n). For example, n = 1 gives BLUE, false, fonts[1] and BOLD, while
     * n = 2 gives PINK, true, fonts[2] and ITALIC.
     */
    private void loadL2Example1File() {
        l2.clearContents();

        Color[] cs = new Color[] { Color.RED, Color.BLUE, Color.PINK };
        Font[] fonts = new Font[] { new Font("方正舒体", Font.PLAIN, 15),
            new Font("方正姚体", Font.PLAIN, 15), new Font("仿宋_GB2312", Font.PLAIN, 15),
            new Font("楷体_GB2312", Font.PLAIN, 15), new Font("隶书", Font.PLAIN, 15),
            new Font("新宋体", Font.PLAIN, 15) };

        BufferedReader reader = null;
        String line = null;
        // The counter starts at 1, so the newline guard below is cnt > 1 and not cnt > 0.
        short cnt = 1;
        CharacterStyle style = null;
        Font f = null;

        Buffer buffer = l2.getBuffer();

        // Resolved against DemoRender1.class, which lies in the same package as this class, so it
        // finds the same package-relative resource.
        InputStream is = DemoRender1.class.getResourceAsStream("l2Example1.txt");
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                f = fonts[cnt % fonts.length];
                style = new CharacterStyle(cs[cnt % cs.length], cnt % 2 == 0, f.deriveFont(getFontStyle(cnt)), null);
                if (cnt > 1) {
                    l2.insert(buffer.getLength(), newLine);
                }
                buffer.insert(buffer.getLength(), line, style);
                cnt++;
            }
        } catch (IOException e) {
            DebugTracer.trace(e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                DebugTracer.trace(e);
            }
            l2Page = l2Example1;
            l2.setEditable(true); // 可编辑
            l2.clearUndo();
        }
    }

    /**
     * Loads l2Example2.txt without styles and leaves l2 editable, so the back item becomes
     * available.
     */
    private void loadL2Example2File() {
        l2.clearContents();

        loadFileInStream(FunctionDemo1.class.getResourceAsStream("l2Example2.txt"), l2);
        l2Page = l2Example2;
        l2.setEditable(true); // 可编辑
        l2.clearUndo();
    }

    /**
     * Maps index mod 4 to a font style: 1 gives BOLD, 2 ITALIC, 3 BOLD with ITALIC, and 0 or a
     * negative remainder gives PLAIN. For example, 7 gives 3, which is bold italic.
     */
    private int getFontStyle(int index) {
        switch (index % 4) {
        case 1:
            return Font.BOLD;
        case 2:
            return Font.ITALIC;
        case 3:
            return Font.ITALIC | Font.BOLD;
        }
        return Font.PLAIN;
    }

    private CharacterStyle getStyle(short lineCnt) {
        switch (lineCnt) {
        case 0:
            return title;
        default:
            return content;
        }
    }

    /**
     * Built lazily by displayPopupMenu2 on the first right click. Each item runs its action on l2
     * only.
     */
    private void initPopupMenu2() {
        popup2 = new JPopupMenu();
        JMenuItem expandForLevel = new JMenuItem("展开（Level）");
        JMenuItem expandAll = new JMenuItem("展开全部");
        JMenuItem collapse = new JMenuItem("折叠光标行");
        JMenuItem collapseForLevel = new JMenuItem("折叠（Level）");
        JMenuItem findItem = new JMenuItem("查找");
        JMenuItem addHighlightItem = new JMenuItem("添加高亮");
        collapseForLevel.addActionListener(new CollapseLevelAction(l2));
        // The back item reloads the initial page, which also makes l2 read-only again and resets
        // l2Page.
        back = new JMenuItem("回退");
        back.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadL2InitFile();
            }
        });

        expandForLevel.addActionListener(new ExpandLevelAction(l2));
        expandAll.addActionListener(new ExpandAllAction(l2));
        collapse.addActionListener(new CollapseAction(l2));
        findItem.addActionListener(new  ActionListener(){
            public void actionPerformed(ActionEvent e) {
                showFindDialog(l2);                
            }
        });
        addHighlightItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                addHighlight(l2);                
            }
        });
        
        popup2.add(expandForLevel);
        popup2.add(expandAll);
        popup2.add(collapse);
        popup2.add(collapseForLevel);
        popup2.add(findItem);
        popup2.add(addHighlightItem);
    }
    
    /**
     * Built lazily on the first right click on l1. Besides the fold and search items, it exposes
     * selection and highlight queries whose results go to standard output.
     */
    private void initPopupMenu1() {
        popup1 = new JPopupMenu();
        JMenuItem expandForLevel = new JMenuItem("展开（Level）");
        JMenuItem expandAll = new JMenuItem("展开全部");
        JMenuItem collapse = new JMenuItem("折叠光标行");
        JMenuItem collapseForLevel = new JMenuItem("折叠（Level）");
        JMenuItem findItem = new JMenuItem("查找");
        JMenuItem selectAll = new JMenuItem("全选");
        JMenuItem copy = new JMenuItem("复制");
        JMenuItem hasSelection = new JMenuItem("是否高亮");
        JMenuItem getSelectText = new JMenuItem("取得选中文本");
        JMenuItem addHighlightItem = new JMenuItem("添加高亮");
        JMenuItem getHighlight = new JMenuItem("取得高亮");
        JMenuItem unregister = new JMenuItem("注销外观");
        expandForLevel.addActionListener(new ExpandLevelAction(l1));
        expandAll.addActionListener(new ExpandAllAction(l1));
        collapse.addActionListener(new CollapseAction(l1));
        collapseForLevel.addActionListener(new CollapseLevelAction(l1));
        findItem.addActionListener(new  ActionListener(){
            public void actionPerformed(ActionEvent e) {
                showFindDialog(l1);
            }
        });
        // Select-all, copy and the selection queries cast l1's mouse handler to
        // CommandLineMouseHandler, which matches the handler installed in init.
        selectAll.addActionListener(new  ActionListener(){
            public void actionPerformed(ActionEvent e) {
                ((CommandLineMouseHandler)l1.getMouseHandler()).selectAll();
            }
        });
        copy.addActionListener(new  ActionListener(){
            public void actionPerformed(ActionEvent e) {
                ((CommandLineMouseHandler)l1.getMouseHandler()).copy();
            }
        });
        hasSelection.addActionListener(new  ActionListener(){
            public void actionPerformed(ActionEvent e) {
                System.out.println(((CommandLineMouseHandler)l1.getMouseHandler()).hasSelection());                
            }
        });
        getSelectText.addActionListener(new  ActionListener(){
            public void actionPerformed(ActionEvent e) {
                System.out.println(((CommandLineMouseHandler)l1.getMouseHandler()).getSelectText());
            }
        });
        addHighlightItem.addActionListener(new  ActionListener(){
            public void actionPerformed(ActionEvent e) {
                addHighlight(l1);
            }
        });
        getHighlight.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Acts only when l1 has a selection. The manager receives the start and the length
                // of the selection, not its end.
                if(l1.getSelectedText()!=null){
                    Highlight[] hs = l1.getHighlightManager().getHighlights(l1.getSelectionStart(),l1.getSelectionEnd() - l1.getSelectionStart());
                    if(hs == null){
                        System.out.println("null");
                    }else{
                        for(int i=0;i<hs.length;i++){
                            // Highlights hold an exclusive end, so end minus start is the length;
                            // for example, stt 10 and end 14 print 4 characters.
                            System.out.println(l1.getBuffer().getText(hs[i].getStt(),hs[i].getEnd()-hs[i].getStt()));
                        }
                    }
                }
            }
        });
        unregister.addActionListener(new  ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Removes findStyle from l1 only; l2 keeps its own registration of the shared
                // style object.
                l1.getHighlightManager().unRegisterHighlightStyle("findStyle");
            }
        });

        popup1.add(expandForLevel);
        popup1.add(expandAll);
        popup1.add(collapse);
        popup1.add(collapseForLevel);
        popup1.add(findItem);
        popup1.add(selectAll);
        popup1.add(copy);
        popup1.add(hasSelection);
        popup1.add(getSelectText);
        popup1.add(addHighlightItem);
        popup1.add(getHighlight);
        popup1.add(unregister);
        
        
    }
    
    /**
     * The modifier mask tests for the right button; other clicks return without building or
     * showing anything.
     */
    private void displayPopupMenu2(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
            if (popup2 == null) {
                initPopupMenu2();
            }

            // Adding the item again does not duplicate it, because a Swing container first
            // detaches a child it already holds; removing an item that is absent does nothing.
            if (l2Page == l2Example1 || l2Page == l2Example2) {
                popup2.add(this.back);
            } else {
                popup2.remove(this.back);
            }
            popup2.show(l2, e.getX(), e.getY());
        }
    }
    
    private void displayPopupMenu1(MouseEvent e){
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
            if (popup1 == null) {
                initPopupMenu1();
            }
            popup1.show(l1, e.getX(), e.getY());
        }
    }
    
    /**
     * Appends the stream's lines to the editor's buffer with null styles, inserting a newline
     * before every line except the first. It does not clear the editor, so callers do that first.
     * It decodes with the platform default charset and closes the reader in finally.
     */
    private void loadFileInStream(InputStream is, Editor editor) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        
        try {
            int cnt = 0;
            Buffer buffer = editor.getBuffer();
            while ((line = reader.readLine()) != null) {
                if (cnt > 0) {
                    buffer.insert(buffer.getLength(), newLine, null);
                }
                buffer.insert(buffer.getLength(), line, null);
                cnt++;
            }
        } catch (IOException e) {
            DebugTracer.trace(e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                DebugTracer.trace(e);
            }
        }
    }

    /**
     * Configures the shared tracer before the frame exists, so messages logged during construction
     * use the DEBUG level set here.
     */
    public static void main(String[] args) {
        DefaultTraceImp tracer = (DefaultTraceImp) DebugTracer.getTraceObj();
        tracer.setLogFileDirectory("c:\\testerlogs");
        tracer.traceInfo("functionDemo begin=============");
        tracer.setTraceLevel(DefaultTraceImp.DEBUG_LEVEL);
        tracer.trace(DefaultTraceImp.WARNING_LEVEL, "wo", "tester", "haowan!!");
        new FunctionDemo1();
    }

    // ////////////////////////////////内部类//////////////////////////////////
    /**
     * 菜单项弹出(除去popUpMenu)
     */
    private final class MenuFunctionAction extends AbstractAction {
        /**
         * Attaches a MarkComponent, with its own DefaultMarkManager, and a BookMarkKeyHandler to
         * each scroll pane, and turns on fold tips. The null check on s1 keeps a second instance
         * from attaching them again.
         */
        public MenuFunctionAction() {
            if (s1.getMarkComponent() == null) {
                DefaultMarkManager mgr1 = new DefaultMarkManager(l1);
                DefaultMarkManager mgr2 = new DefaultMarkManager(l2);
                s1.addMarkComponent(new MarkComponent(mgr1, l1));
                s2.addMarkComponent(new MarkComponent(mgr2, l2));
                s1.addKeyListener(new BookMarkKeyHandler(mgr1));
                s2.addKeyListener(new BookMarkKeyHandler(mgr2));
                s1.getMarkComponent().setFoldTipEnable(true);
                s2.getMarkComponent().setFoldTipEnable(true);
            }
        }

        /**
         * Applies the toggled item's new state to both scroll panes, so the two tabs always show
         * the same gutter features.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(mark)) {
                s1.getMarkComponent().setMarkEnable(mark.isSelected());
                s2.getMarkComponent().setMarkEnable(mark.isSelected());
            } else if (e.getSource().equals(lineNumber)) {
                s1.getMarkComponent().setLineNumberEnable(lineNumber.isSelected());
                s2.getMarkComponent().setLineNumberEnable(lineNumber.isSelected());
            } else if (e.getSource().equals(fold)) {
                // Reads the field directly; it holds the same value that isSelected returns.
                s1.getMarkComponent().setFoldRangeEnable(fold.isSelect);
                s2.getMarkComponent().setFoldRangeEnable(fold.isSelect);
            }
        }
    }

    /**
     * 菜单项
     */
    private final class CheckMenuItem extends JMenuItem {
        /**
         * Toggled by this item's own listener; the selectIcon check image shows the state.
         */
        private boolean isSelect;

        private Icon selectIcon;

        private Action action;

        public CheckMenuItem(String name) {
            super(name);
            init();
        }

        /**
         * Loads the check icon from image/selecte.gif relative to this package. The listener flips
         * the state before it calls the stored action, so the action sees the new value.
         */
        public void init() {
            selectIcon = new ImageIcon(FunctionDemo1.class.getResource("image/selecte.gif"));
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    isSelect = !isSelect;
                    CheckMenuItem.this.setIcon(isSelect ? selectIcon : null);
                    if (action != null) {
                        action.actionPerformed(e);
                    }
                }
            });
        }

        /**
         * Returns the item's own flag, which the toggle listener keeps, and not the button model's
         * selection state.
         */
        public boolean isSelected() {
            return isSelect;
        }

        /**
         * This override does not call super, so the Action does not change the item's text or icon
         * and is not added as a listener; it runs only through the toggle listener.
         */
        public void setAction(Action action) {
            this.action = action;
        }
    }

    /**
     * 打开按钮的监听
     */
    private final class OpenAction extends AbstractAction {
        /**
         * Loads the chosen file into l1 through SafeUtil; a cancelled dialog does nothing, and
         * read errors are only traced.
         */
        public void actionPerformed(ActionEvent e) {
            // 选择文件
            int ret = fileChooser.showOpenDialog(FunctionDemo1.this);
            if (ret == JFileChooser.APPROVE_OPTION) {
                try {
                    SafeUtil.loadFile(l1, null, fileChooser.getSelectedFile().getAbsolutePath());
                } catch (IOException e1) {
                    DebugTracer.trace(e1);
                }
            }
        }
    }

    /**
     * l2的关键字渲染
     */
    private final class DemoRender1 implements KeyWordsRender {
        /**
         * The three patterns mark example links such as example12, four modifier words and
         * e-mail-like tokens.
         */
        Pattern linkPattern = Pattern.compile("example\\d+");

        Pattern modifierPattern = Pattern.compile("public|private|final|finally");

        Pattern emailPattern = Pattern.compile("[a-zA-Z]\\w*@(\\w+\\.)+\\w+");

        KeyWordSet set = new KeyWordSet();

        CharacterStyle linkStyle = new CharacterStyle(Color.BLUE, true, null, null);

        CharacterStyle modifierStyle;

        CharacterStyle emailStyle;

        /**
         * Both styles derive from l2's font, so l2 must already be assigned when this renderer is
         * built, as it is in init.
         */
        public DemoRender1(Buffer buffer) {
            modifierStyle = new CharacterStyle(Color.RED, false, l2.getFont().deriveFont(Font.BOLD), null);
            emailStyle = new CharacterStyle(Color.RED, true, l2.getFont().deriveFont(Font.ITALIC), null);
        }

        /**
         * Runs the three patterns one after another over the line segment and records each match
         * as a start offset, a length and a style. One shared set is cleared and reused on every
         * call, so a returned set stays valid only until the next call.
         */
        public KeyWordSet parseKeyWords(Segment content, int line) {
            CharSequenceImp c = new CharSequenceImp(content);
            set.clear();
            Matcher m = linkPattern.matcher(c);
            while (m.find()) {
                set.add(new KeyWord(m.start(), m.end() - m.start(), linkStyle));
            }
            m = modifierPattern.matcher(c);
            while (m.find()) {
                set.add(new KeyWord(m.start(), m.end() - m.start(), modifierStyle));
            }
            m = emailPattern.matcher(c);
            while (m.find()) {
                set.add(new KeyWord(m.start(), m.end() - m.start(), emailStyle));
            }
            return set;
        }
    }

    /**
     * 折叠级别事件
     */
    private class CollapseLevelAction extends AbstractAction {
        private Editor editor;

        public CollapseLevelAction(Editor editor) {
            this.editor = editor;
        }

        /**
         * Asks for a level, with 2 as the default. Cancel returns null and does nothing; text that
         * is not an integer makes Integer.valueOf throw NumberFormatException.
         */
        public void actionPerformed(ActionEvent e) {
            Object ret = JOptionPane.showInputDialog(this.editor, "输入level，缺省为2：", new Integer(2));
            if (ret != null) {
                this.editor.getDisMgr().collapseFolds(Integer.valueOf(ret.toString()));
            }
        }
    }

    /**
     * 展开级别
     */
    private class ExpandLevelAction extends AbstractAction {
        private Editor editor;

        public ExpandLevelAction(Editor editor) {
            this.editor = editor;
        }

        /**
         * Same input handling as the collapse action, but it expands folds down to the entered
         * level.
         */
        public void actionPerformed(ActionEvent e) {
            Object ret = JOptionPane.showInputDialog(this.editor, "输入level，缺省为2：", new Integer(2));
            if (ret != null) {
                this.editor.getDisMgr().expandFolds(Integer.valueOf(ret.toString()));
            }
        }
    }

    private class ExpandAllAction extends AbstractAction {
        private Editor editor;

        public ExpandAllAction(Editor editor) {
            this.editor = editor;
        }

        /**
         * Expands every fold of the editor with no prompt.
         */
        public void actionPerformed(ActionEvent e) {
            this.editor.getDisMgr().expandAllFolds();
        }
    }

    /**
     * 折叠光标行
     */
    private class CollapseAction extends AbstractAction {
        private Editor editor;

        public CollapseAction(Editor editor) {
            this.editor = editor;
        }

        /**
         * Collapses the fold that starts at the caret's line.
         */
        public void actionPerformed(ActionEvent e) {
            this.editor.getDisMgr().collapseFold(this.editor.getCaretLine());
        }
    }

    /**
     * 颜色设置
     */
    private final class ColorSetting extends AbstractAction {
        /**
         * Cast once when initMenu creates this action, which is after l2 exists; it requires l2 to
         * hold an ExtBuffer.
         */
        ExtBuffer buffer = (ExtBuffer) l2.getBuffer();

        /**
         * Takes the colour from the clicked item's background. It recolours the selection only
         * when that is non-empty (p1 != p2), and it always makes the colour the key handler's
         * style for text typed later.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof JComponent) {
                Color c = ((JComponent) e.getSource()).getBackground();
                int p1 = l2.getSelectionStart();
                int p2 = l2.getSelectionEnd();
                CharacterStyle style = new CharacterStyle(c, false, null, null);
                if (p1 != p2) {
                    buffer.setStyle(p1, p2 - p1, style);
                }
                ((DefaultKeyHandler) l2.getKeyHandler()).setStyle(style);
            }
        }
    }

    /**
     * 查找匹配项
     */
    class FindItem extends Highlight {
        /**
         * Search hit spanning stt up to the exclusive end; its style name links it to the
         * findStyle registered on both editors.
         */
        public FindItem(int stt, int end) {
            super(stt, end);
        }

        public String getStyleName() {
            return "findStyle";
        }
    }

    /**
     * Collects every match of the entered text with find followed by findNext until a negative
     * position is returned. For example, "ab" found at 3 and 10 becomes [3,5) and [10,12). The
     * hits replace the editor's highlights only when there is at least one, so a search with no
     * hits leaves the old highlights in place.
     */
    private void showFindDialog(Editor editor) {
        String ret = JOptionPane.showInputDialog("查找");
        // A cancelled dialog gives null and an empty entry has length 0; both return without
        // searching.
        if (ret != null && ret.length() > 0) {
            FindReplaceProcess findProcess = new FindReplaceProcess(new EditorSearchImp(editor));
            findList.clear();
            this.condition.setSearchFor(ret);
            int pos = findProcess.find(condition);
            while (pos >= 0) {
                findList.add(new FindItem(pos, pos + ret.length()));
                pos = findProcess.findNext();
            }
            if (findList.size() > 0) {
                Highlight[] hs = new Highlight[findList.size()];
                findList.toArray(hs);
                editor.getHighlightManager().setHighlights(hs);
            }
        }
    }
    
    /**
     * With no selection the manager receives null; otherwise it receives a highlight that spans
     * the selection, with an exclusive end.
     */
    private void addHighlight(Editor editor){
        if(editor.getSelectedText() == null){
            editor.getHighlightManager().addHighlight(null);
        }else{
            editor.getHighlightManager().addHighlight(new Highlight(editor.getSelectionStart(),editor.getSelectionEnd()));
        }
    }
}
