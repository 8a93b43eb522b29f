/*
 * Runs test code on the Swing event thread and finds windows and components by type, title or
 * text. edt is the base: run, first, button and text all go through it. later queues an action and
 * then waits on an empty task, so a click that opens a modal dialog still returns to the test,
 * which then finds the dialog with window. Lookups walk the component tree in the order components
 * were added, so list indexes follow how the program built its screens.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper: finds windows and components by text and clicks them on the event thread, so that
 * a modal dialog opened by a click never blocks the test thread.
 */
final class Gui {
    /**
     * Like Runnable but allowed to throw, so reflective calls and file-chooser approval can be
     * handed to later.
     */
    interface Action { void run() throws Exception; }

    private Gui() {}

    /**
     * A direct call is needed when already on the event thread, because invokeAndWait throws
     * there. Any failure, including one thrown by the task, surfaces as an AssertionError so the
     * test fails at the call.
     */
    static <T> T edt(Callable<T> task) {
        try {
            if (SwingUtilities.isEventDispatchThread()) return task.call();
            FutureTask<T> future = new FutureTask<>(task);
            SwingUtilities.invokeAndWait(future);
            return future.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void run(Runnable task) { edt(() -> { task.run(); return null; }); }

    /** Runs the action later on the event thread, then waits until it has ended or opened a modal dialog. */
    static void later(Action action) {
        // Exceptions thrown here are rethrown unchecked on the event thread and do not reach the
        // caller.
        SwingUtilities.invokeLater(() -> {
            try { action.run(); } catch (Exception e) { throw new IllegalStateException(e); }
        });
        // The empty task runs after the action. If the action opened a modal dialog, that dialog's
        // own event loop still dispatches it, so this wait ends while the dialog stays open.
        run(() -> {});
    }

    static SoftwareCvAssessorDesktop open() {
        return edt(() -> {
            SoftwareCvAssessorDesktop frame = new SoftwareCvAssessorDesktop();
            frame.setVisible(true);
            return frame;
        });
    }

    static void closeAll() { run(() -> { for (Window window : Window.getWindows()) window.dispose(); }); }

    /** Waits up to ten seconds for a showing window with this title. */
    static Window window(String title) {
        // 200 polls of 50 ms make the ten seconds; each check runs on the event thread.
        for (int i = 0; i < 200; i++) {
            Window window = edt(() -> showing(title));
            if (window != null) return window;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("No window titled " + title);
    }

    static Window showing(String title) {
        for (Window window : Window.getWindows()) {
            // Only dialogs and frames have titles; any other window gets an empty name and never
            // matches a non-empty title.
            String name = window instanceof Dialog d ? d.getTitle() : window instanceof Frame f ? f.getTitle() : "";
            if (window.isShowing() && title.equals(name)) return window;
        }
        return null;
    }

    static boolean displayable(Component component) { return edt(component::isDisplayable); }

    /**
     * Walks depth first and includes root itself. It is not wrapped in edt, so callers must run it
     * on the event thread.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        for (Component child : root.getComponents()) {
            if (child instanceof Container container) found.addAll(all(container, type));
            else if (type.isInstance(child)) found.add(type.cast(child));
        }
        return found;
    }

    static <T extends Component> T first(Container root, Class<T> type) { return edt(() -> all(root, type).get(0)); }

    static AbstractButton button(Container root, String text, int index) {
        // Only showing buttons with exactly this text count, and index picks among them in tree
        // order; too few matches fail through edt.
        return edt(() -> all(root, AbstractButton.class).stream()
                .filter(b -> b.isShowing() && text.equals(b.getText())).toList().get(index));
    }

    static void click(AbstractButton button) { later(button::doClick); }

    static void click(Container root, String text) { click(button(root, text, 0)); }

    static void menu(SoftwareCvAssessorDesktop frame, String text) {
        JMenuItem item = edt(() -> {
            // Looks only at the items directly inside each top-level menu; items nested in
            // submenus are not reached.
            for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
                JMenu menu = frame.getJMenuBar().getMenu(i);
                for (Component c : menu.getMenuComponents())
                    if (c instanceof JMenuItem m && text.equals(m.getText())) return m;
            }
            throw new AssertionError("No menu item " + text);
        });
        click(item);
    }

    /** The texts of the showing labels, buttons, text components and progress bars, one a line. */
    static String text(Container root) {
        // Components that are not showing are skipped, so text on hidden cards or closed panels
        // does not appear. The newline after each value lets callers match a whole label.
        return edt(() -> {
            StringBuilder text = new StringBuilder();
            for (Component c : all(root, Component.class)) {
                if (!c.isShowing()) continue;
                String value = c instanceof JLabel l ? l.getText() : c instanceof AbstractButton b ? b.getText()
                        : c instanceof JTextComponent t ? t.getText() : c instanceof JProgressBar p ? p.getString() : null;
                if (value != null) text.append(value).append('\n');
            }
            return text.toString();
        });
    }

    /** Answers the file chooser in the dialog with this title. */
    static void choose(String title, File file) {
        // Sets and approves the file on the chooser itself instead of typing into it; approval
        // goes through later because it may open another dialog.
        JFileChooser chooser = first(window(title), JFileChooser.class);
        later(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
    }

    static void key(Window window, int code) {
        JComponent root = ((RootPaneContainer) window).getRootPane();
        // Posts a KEY_PRESSED straight to the root pane, so key bindings held there react, as the
        // Escape test relies on.
        later(() -> root.dispatchEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        // Properties.load on a byte stream reads ISO 8859-1 text with the usual escapes.
        try (InputStream input = Files.newInputStream(file)) { properties.load(input); }
        return properties;
    }

    static void delete(Path directory) throws IOException {
        if (!Files.exists(directory)) return;
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse natural order puts every path before its parent directory, so each directory
            // is empty when it is deleted. A directory that does not exist is left as is.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
