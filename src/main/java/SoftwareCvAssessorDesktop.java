/*
 * Runs a desktop Swing tool that guides a reviewer through scoring a software CV against 48 fixed
 * statements in eight categories, then turns the answers into a weighted score, an adjusted score
 * and a logistic result. At startup main builds the frame and asks LicenseService for an active
 * licence. If the frame is still open after that, it requires acceptance of the current disclaimer
 * version, which is kept in user preferences. A card layout moves from setup through one card per
 * category to a final-review card; the answer combos, flag boxes and essential box are shared
 * fields that showResults reads and that saving, loading and reset write. Each assessment is saved
 * as one properties file in a folder chosen per operating system, and a dialog filters, loads and
 * charts the saved files.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public final class SoftwareCvAssessorDesktop extends JFrame {
    /**
     * Shown in the disclaimer header and in the footer; the self-test does not read it.
     */
    private static final String APP_VERSION = "1.13.0";

    /**
     * Used for the frame title, dialog titles, tooltips and accessible names; the self-test fails
     * if this text changes, so it and the check in main must be edited together.
     */
    private static final String PRODUCT_NAME = "Brightlane CV Signal";
    /**
     * Opened in the system browser from the licence dialog, or shown as selectable text when
     * browsing is unavailable; the self-test checks its prefix.
     */
    private static final String LICENCE_SETUP_URL = "https://brightlane.example/products/brightlane-cv-signal#licence-setup";
    /**
     * Stored in user preferences when the required disclaimer is accepted. Changing this string
     * makes every stored acceptance stale, so the required disclaimer appears again at the next
     * start.
     */
    private static final String DISCLAIMER_VERSION = "1.1";
    private static final String ACCEPTED_DISCLAIMER_KEY = "acceptedDisclaimerVersion";
    /**
     * Per-user preference node keyed by this class's package; it holds only the accepted
     * disclaimer version under ACCEPTED_DISCLAIMER_KEY.
     */
    private static final Preferences USER_PREFERENCES = Preferences.userNodeForPackage(SoftwareCvAssessorDesktop.class);

    /* Application palette and typography */
    private static final Color INDIGO = new Color(0x28, 0x35, 0x6e);
    private static final Color INDIGO_DARK = new Color(0x1f, 0x2a, 0x5a);
    private static final Color YELLOW = new Color(0xf5, 0xc5, 0x18);
    private static final Color YELLOW_SOFT = new Color(0xff, 0xf9, 0xe6);
    private static final Color PALE = new Color(0xf8, 0xfa, 0xfc);
    private static final Color TEXT = new Color(0x17, 0x20, 0x33);
    private static final Color BORDER = new Color(0xd8, 0xde, 0xe9);
    private static final Color MUTED = new Color(0x64, 0x74, 0x8b);
    /**
     * Must stay above TITLE, HEADING and BODY: static fields initialize in textual order, so fonts
     * declared earlier would be built before the family name is resolved.
     */
    private static final String FONT_FAMILY = resolveFontFamily();
    private static final Font TITLE = new Font(FONT_FAMILY, Font.BOLD, 26);
    private static final Font HEADING = new Font(FONT_FAMILY, Font.BOLD, 18);
    /**
     * Also installed as the option-pane message and button font in configureUiDefaults.
     */
    private static final Font BODY = new Font(FONT_FAMILY, Font.PLAIN, 14);

    /**
     * Each constant carries the combo label, the logistic threshold T and steepness K passed to
     * probability, and eight percentage weights in CATEGORY_NAMES order. Every weight row sums to
     * 100, so a candidate with every category at 75 gets a weighted score of exactly 75.
     */
    enum Role {
        INTERN("Software Engineering Intern", 62.0, 9.0,
                new int[] {15, 25, 10, 5, 10, 5, 20, 10}),
        SE("Software Engineer (SE)", 67.0, 8.0,
                new int[] {15, 25, 20, 15, 10, 5, 5, 5}),
        SSE("Senior Software Engineer (SSE)", 72.0, 7.0,
                new int[] {10, 25, 20, 15, 10, 15, 2, 3});

        /**
         * Shown in the role combo through toString, in the results summary, and in the
         * saved-assessments table and role filter.
         */
        final String label;
        /**
         * Adjusted score at which probability returns exactly 50; for SE that is 67.
         */
        final double threshold;
        /**
         * Divisor K in the logistic exponent: a smaller value makes the result change faster
         * around the threshold. For SE, a score 8 above 67 gives about 73.1 and 8 below gives
         * about 26.9.
         */
        final double steepness;
        /**
         * Read by startAssessment for the weight labels and by showResults, which divides each
         * entry by 100 before multiplying by the category score.
         */
        final int[] weights;

        Role(String label, double threshold, double steepness, int[] weights) {
            this.label = label;
            this.threshold = threshold;
            this.steepness = steepness;
            this.weights = weights;
        }

        /**
         * Makes the role combo show the label rather than the enum name; the comparison chart
         * prints name() instead.
         */
        @Override public String toString() { return label; }
    }

    /**
     * Category titles in the order shared by QUESTIONS, EXAMPLE_TIPS and every role's weights
     * array; an index into any of them means the same category in all four.
     */
    static final String[] CATEGORY_NAMES = {
            "Role alignment", "Technical capability", "Experience and delivery", "Engineering impact",
            "Collaboration and communication", "Leadership and seniority", "Learning and professional growth",
            "CV quality and credibility"
    };

    /**
     * One row per category; the flat answers list follows this order row by row, so a statement's
     * answer index is the sum of earlier row lengths plus its position. Rows hold 5, 7, 7, 5, 5,
     * 6, 5 and 8 statements, 48 in all, and saved records store scores in the same flat order, so
     * reordering or inserting a statement changes what existing files mean.
     */
    static final String[][] QUESTIONS = {
            {
                    "The target role is clear from the CV.",
                    "The candidate's background matches the role's core requirements.",
                    "The primary technologies are relevant to the vacancy.",
                    "The appropriate experience level is demonstrated.",
                    "There is evidence related to the job's responsibilities."
            },
            {
                    "Programming languages are supported by project or work evidence.",
                    "Relevant frameworks, libraries, databases, and tools are demonstrated.",
                    "The CV shows testing and code-quality knowledge.",
                    "Version control and collaborative development are demonstrated.",
                    "Debugging or technical problem-solving is shown.",
                    "Role-appropriate software design is demonstrated.",
                    "Cloud, deployment, security, or operational skills are shown where relevant."
            },
            {
                    "Projects or positions are described clearly.",
                    "Personal responsibilities are distinguished from team responsibilities.",
                    "The candidate explains what they built or changed.",
                    "Outcomes are quantified using meaningful measures.",
                    "There is evidence of completing and releasing work.",
                    "The experience shows increasing responsibility.",
                    "Dates, positions, and employment details are internally consistent."
            },
            {
                    "Measurable business or user impact is demonstrated.",
                    "Improvements to performance, reliability, security, or maintainability are demonstrated.",
                    "There is evidence of preventing or resolving significant problems.",
                    "The scale or complexity of work is explained.",
                    "Achievements are described rather than only duties."
            },
            {
                    "The candidate demonstrates effective teamwork.",
                    "Cross-functional collaboration is demonstrated.",
                    "The CV demonstrates clear written communication.",
                    "Giving, receiving, or applying technical feedback is demonstrated.",
                    "The candidate shows ownership and accountability."
            },
            {
                    "The candidate has owned a feature, service, system, or substantial project.",
                    "They have made or influenced technical decisions.",
                    "Mentoring, onboarding, or knowledge sharing is demonstrated.",
                    "Planning, estimation, or risk management is demonstrated.",
                    "They have improved team engineering practices.",
                    "They have coordinated work across people or teams."
            },
            {
                    "Learning beyond formal education is demonstrated.",
                    "Recent projects or activities are relevant to the target role.",
                    "The candidate shows progression in technical depth.",
                    "Relevant certifications, courses, publications, or open-source contributions are shown.",
                    "The candidate demonstrates curiosity and adaptability."
            },
            {
                    "The CV is easy to scan within 30–45 seconds.",
                    "Important information is prioritized.",
                    "Bullet points are concise and action-oriented.",
                    "Spelling, grammar, and formatting are professional.",
                    "Links, contact details, dates, and technology names are correct.",
                    "Claims are credible and sufficiently supported.",
                    "The CV is reasonably concise for the candidate's experience level.",
                    "The CV is likely to be parsed correctly by an applicant-tracking system."
            }
    };


    /**
     * Must mirror QUESTIONS exactly in shape, one tip per statement; the self-test checks equal
     * row counts, equal row lengths, no blank tips and a total of 48. Tips only feed the tip
     * buttons and never the score.
     */
    static final String[][] EXAMPLE_TIPS = {
            {
                    "Example: The heading or summary says “Software Engineering Intern” rather than using a vague title such as “Technology Enthusiast.”",
                    "Example: An Intern shows coursework and projects; an SE shows production delivery; an SSE shows system ownership and technical influence.",
                    "Example: A Java/Spring vacancy is supported by a Spring Boot project or work achievement—not only Java in a skills list.",
                    "Example: An SSE CV demonstrates architecture, mentoring, and cross-team impact instead of only listing years worked.",
                    "Example: For a backend role, bullets describe APIs, databases, testing, performance, or service operation."
            },
            {
                    "Example: “Built a Python data pipeline processing 20,000 records daily” is stronger than listing Python without context.",
                    "Example: “Developed a React interface using TypeScript, Jest, and PostgreSQL” connects tools to actual work.",
                    "Example: Mentions unit/integration tests, code review, static analysis, test coverage, or a defect reduction.",
                    "Example: Describes Git branching, pull requests, merge reviews, or contributing through a shared repository.",
                    "Example: “Traced a memory leak and reduced service crashes by 80%” shows both investigation and result.",
                    "Example: An Intern explains component structure; an SE describes service/module design; an SSE explains architecture trade-offs.",
                    "Example: Shows CI/CD, AWS/Azure/GCP, containers, monitoring, secure coding, incident response, or production support when relevant."
            },
            {
                    "Example: Each entry names the product or project, the candidate’s role, dates, and the work completed.",
                    "Example: “I implemented the payment validation service within a five-person team” separates individual contribution from team output.",
                    "Example: “Designed and delivered three REST endpoints for customer onboarding” states the candidate’s concrete contribution.",
                    "Example: “Reduced page-load time from 4.2 to 1.8 seconds” is stronger than “improved performance.”",
                    "Example: Mentions a production release, deployed application, completed internship project, or published usable open-source feature.",
                    "Example: Progresses from bug fixes to feature ownership, system design, mentoring, or leading delivery.",
                    "Example: Employment dates do not overlap unexpectedly and job titles, durations, and project timelines agree."
            },
            {
                    "Example: “Checkout improvement increased completed purchases by 12%” links engineering work to a user or business result.",
                    "Example: “Added caching that cut API latency by 45%” or “raised automated coverage from 55% to 80%.”",
                    "Example: Resolved a production incident, removed a recurring failure, closed a security weakness, or prevented data loss.",
                    "Example: States user volume, request rate, data size, number of services, geographic reach, or meaningful technical constraints.",
                    "Example: “Automated deployment and saved four hours per release” describes an achievement; “responsible for deployment” describes only a duty."
            },
            {
                    "Example: Describes pair programming, shared delivery, constructive code review, or helping teammates unblock work.",
                    "Example: Worked with product, QA, UX, security, operations, customers, or another engineering team to deliver an outcome.",
                    "Example: Bullets are direct and understandable, and technical achievements can be followed by both recruiters and engineers.",
                    "Example: Mentions reviewing pull requests, acting on review feedback, design reviews, or improving work after a retrospective.",
                    "Example: Owned a problem through delivery and follow-up instead of only completing assigned coding tasks."
            },
            {
                    "Example: An Intern owns a substantial university project; an SE owns a feature/service; an SSE owns a complex system or technical area.",
                    "Example: Selected a database or architecture after explaining performance, cost, reliability, or maintainability trade-offs.",
                    "Example: Onboarded colleagues, reviewed their designs, ran workshops, documented systems, or coached junior engineers.",
                    "Example: Broke work into milestones, estimated delivery, identified dependencies, or reduced a known delivery/technical risk.",
                    "Example: Introduced CI checks, coding standards, observability, incident reviews, test practices, or a better development workflow.",
                    "Example: Coordinated an API migration or release involving several engineers, services, or business functions."
            },
            {
                    "Example: Personal experiments, technical reading, workshops, open source, or self-directed projects supplement formal education.",
                    "Example: A recent backend project is more relevant to a backend vacancy than an unrelated course completed many years ago.",
                    "Example: Work evolves from following tutorials to independently designing, testing, deploying, and explaining solutions.",
                    "Example: A certification is supported by relevant application; an open-source contribution links to the actual change.",
                    "Example: Learned an unfamiliar framework or domain to solve a real problem and explains how it was applied."
            },
            {
                    "Example: A reviewer can quickly locate role, experience, core skills, education, and strongest achievements.",
                    "Example: Recent relevant achievements appear before older or unrelated details.",
                    "Example: “Reduced build time by 35% by parallelizing tests” is clearer than a long paragraph of general responsibilities.",
                    "Example: Formatting, tense, punctuation, capitalization, and terminology are consistent throughout.",
                    "Example: Portfolio and repository links open correctly; dates use a consistent format; technology names are spelled correctly.",
                    "Example: A claim such as “improved performance by 60%” identifies what was measured and the candidate’s contribution.",
                    "Example: An Intern normally needs about one page; experienced candidates keep detail focused on evidence relevant to the role.",
                    "Example: Uses selectable text, standard headings, simple columns, and avoids putting essential information only in images or graphics."
            }
    };


    /**
     * Combo items 1 to 5 show these labels with scores 0 to 4; item 0 is the placeholder, which is
     * why every reader subtracts 1 from the selected index.
     */
    static final String[] SCORE_LABELS = {
            "Missing", "Weak", "Relevant", "Strong", "Exceptional"
    };

    /**
     * The selected index of essentialBox indexes MULTIPLIERS directly, so both arrays must keep
     * the same length and order.
     */
    static final String[] ESSENTIAL_LABELS = {
            "All essential requirements demonstrated",
            "One requirement unclear or partially supported",
            "One essential requirement missing",
            "Two essential requirements missing",
            "Wrong level or discipline",
            "Mandatory legal/working condition cannot be met"
    };

    /**
     * Essential-requirement factors applied to the weighted score before penalties; index 5 gives
     * 0, which forces the adjusted score to 0 whatever the answers.
     */
    static final double[] MULTIPLIERS = {1.00, 0.90, 0.75, 0.55, 0.35, 0.00};

    /**
     * Parallel to RED_FLAG_TIPS and PENALTIES, which the self-test checks by length; flagBoxes is
     * sized from this array.
     */
    static final String[] RED_FLAGS = {
            "Minor formatting, grammar, or readability problems",
            "Generic CV with weak vacancy alignment",
            "Important dates or responsibilities are unclear",
            "Multiple unexplained inconsistencies",
            "Technology claims lack supporting evidence",
            "Major claim appears exaggerated or contradictory"
    };

    /**
     * Shown in the help dialog after escape, so any markup here would appear literally rather than
     * render.
     */
    static final String[] RED_FLAG_TIPS = {
        "Use this when recurring but relatively small presentation problems make the CV harder to read, such as several spelling errors, inconsistent bullet formatting, or dense text. Do not select it for one harmless typo or a personal formatting preference.",
        "Use this when most of the CV is generic and does not connect the candidate's evidence to the target vacancy. Example: the summary and duties could be sent unchanged to unrelated roles. Do not select it merely because one nice-to-have technology is absent.",
        "Use this when material dates, job scope, or the candidate's own responsibilities cannot be understood reliably. Example: an important role has no dates, unexplained overlaps, or only team duties with no identifiable personal contribution. Do not select it when the timeline and ownership remain reasonably clear.",
        "Use this when two or more material details conflict without explanation, such as incompatible employment dates, changing job titles, or achievements that disagree elsewhere in the CV. Do not use it for minor wording or formatting variation.",
        "Use this when important technologies are claimed but no project, work, training, or outcome supports their use. Example: an SSE lists Kubernetes and Kafka as expert skills but gives no evidence of applying either. Not every secondary tool requires a detailed bullet.",
        "Use this only for a serious material claim that is clearly exaggerated, internally contradictory, or implausible based on the CV. Example: claiming sole ownership of a large production platform while the same entry describes only observation or support. Do not select it merely because a claim lacks detail; use the unsupported-technology or unclear-responsibility flag where appropriate."
    };

    /**
     * Points subtracted for each ticked flag after the multiplier; with all six ticked the
     * deduction is 2 + 5 + 5 + 8 + 5 + 10 = 35.
     */
    static final int[] PENALTIES = {2, 5, 5, 8, 5, 10};

    /**
     * Items follow Role.values() order; resetAssessment selects index 0, the first role.
     */
    private final JComboBox<Role> roleBox = new JComboBox<>(Role.values());
    /**
     * Holds the assessment identifier; startAssessment and saveCurrentAssessment both refuse to go
     * on while it is blank or whitespace.
     */
    private final JTextField candidateField = new JTextField(24);
    /**
     * Holds one card per category, named c0 to c7, switched by showCategory.
     */
    private final JPanel questionHost = new JPanel(new CardLayout());
    /**
     * Every score combo in QUESTIONS order, 48 entries once buildUi has run; a category's combos
     * are found by offset, not through separate lists.
     */
    private final List<JComboBox<String>> answers = new ArrayList<>();
    /**
     * One label per category, added in build order so the list index matches the category; its
     * text is written at start because the role can change before then.
     */
    private final List<JLabel> weightLabels = new ArrayList<>();
    /**
     * Ranges from 0 to the category count; showCategory sets idx + 1, so the bar is full on the
     * last category.
     */
    private final JProgressBar progress = new JProgressBar(0, QUESTIONS.length);
    private final JComboBox<String> essentialBox = new JComboBox<>(ESSENTIAL_LABELS);
    /**
     * Filled by buildAdjustments; a saved flags array must have this same length to load.
     */
    private final JCheckBox[] flagBoxes = new JCheckBox[RED_FLAGS.length];
    /**
     * Top-level cards named welcome, questions and adjustments; welcome, added first, is the one
     * shown at start.
     */
    private final JPanel cards = new JPanel(new CardLayout());
    /**
     * Header text on the right, rewritten by showCard from the current card and categoryIndex.
     */
    private final JLabel pageTitle = new JLabel();
    /**
     * Footer licence summary; its tooltip carries the full message from the last licence check.
     */
    private final JLabel licenseStatusLabel = new JLabel();
    /**
     * Last category shown; showCard reads it to title the questions card, so showCategory must set
     * it before calling showCard.
     */
    private int categoryIndex;
    /**
     * Null for a fresh assessment. Once set by loading or by a first save, later saves overwrite
     * the same file and keep its original assessment time; resetAssessment clears it.
     */
    private String loadedAssessmentId;

    /**
     * One stored assessment: answerScores hold 0 to 4 in QUESTIONS order, essentialIndex indexes
     * MULTIPLIERS and flags follow RED_FLAGS. The three scores are the values computed when it was
     * saved; the table and chart show these stored values, while loading recalculates from the
     * answers.
     */
    record SavedAssessment(String id, String identifier, Role role, LocalDateTime assessedAt,
                           int[] answerScores, int essentialIndex, boolean[] flags,
                           double weightedScore, double adjustedScore, double probability) {}

    /**
     * Builds the menu and all three cards before packing, so the packed size fits the largest
     * card; the licence check and disclaimer run later from main, once the frame is visible.
     */
    public SoftwareCvAssessorDesktop() {
        super(PRODUCT_NAME);
        // Closing the main frame ends the JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(940, 700));
        loadWindowIcon();
        getAccessibleContext().setAccessibleDescription("Guided evidence-based assessment of software CVs");
        setJMenuBar(buildMenuBar());
        buildUi();
        // A null reference centers the frame on the screen.
        packWindowToContent(this, null);
    }


    /**
     * Both items open their dialogs in the non-required form, so closing them from the menu never
     * disposes the frame or exits.
     */
    private JMenuBar buildMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu menu = new JMenu("Licence");
        menu.setMnemonic('L');
        JMenuItem statusItem = new JMenuItem("Licence status and activation");
        statusItem.addActionListener(event -> showLicenseDialog(false));
        JMenuItem exportItem = new JMenuItem("Export commercial licence request");
        exportItem.addActionListener(event -> exportLicenseRequest());
        menu.add(statusItem);
        menu.add(exportItem);
        bar.add(menu);
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic('H');
        JMenuItem disclaimerItem = new JMenuItem("Disclaimer and mathematical model");
        disclaimerItem.setMnemonic('D');
        // The shortcut uses the platform menu modifier, Command on macOS and Ctrl elsewhere.
        disclaimerItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        disclaimerItem.addActionListener(event -> showDisclaimerDialog(false));
        helpMenu.add(disclaimerItem);
        bar.add(helpMenu);
        return bar;
    }

    /**
     * Refreshes the footer first so it reflects the installed licence even when activation
     * follows. Returns true at once when the check is active; otherwise the required dialog
     * decides and its result is returned.
     */
    private boolean enforceLicenseAtStartup() {
        LicenseService.Check check = LicenseService.checkInstalledLicense(Instant.now());
        refreshLicenseStatus(check);
        return check.active() || showLicenseDialog(true);
    }

    /**
     * Blocks until the modal dialog closes and then reports whether a licence is active. The
     * one-element array lets the import listener record success from inside a lambda, where a
     * plain local could not be assigned. When activation is required, closing by button or window
     * also disposes the main frame, which main detects through isDisplayable.
     */
    private boolean showLicenseDialog(boolean activationRequired) {
        boolean[] activated = {false};
        JDialog dialog = new JDialog(this,
                activationRequired ? "Activate " + PRODUCT_NAME : "Licence status",
                Dialog.ModalityType.APPLICATION_MODAL);
        // Closing is handled by the window listener below, so the title-bar button behaves like
        // the Close button.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setIconImages(getIconImages());
        dialog.setLayout(new BorderLayout());

        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(INDIGO_DARK);
        header.setBorder(new EmptyBorder(18, 24, 16, 24));
        JLabel title = label(activationRequired ? "A valid licence is required" : "Licence and activation",
                new Font(FONT_FAMILY, Font.BOLD, 22));
        title.setForeground(YELLOW);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(title);
        dialog.add(header, BorderLayout.NORTH);

        JPanel content = whiteCard();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(new CompoundBorder(new EmptyBorder(20, 22, 12, 22), content.getBorder()));
        // The status is read once when the dialog is built and is not redrawn after an import,
        // because a successful import closes the dialog.
        JLabel status = html(licenseStatusHtml(LicenseService.checkInstalledLicense(Instant.now())), 650);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(status);
        content.add(Box.createVerticalStrut(16));
        content.add(html("<b>Trial:</b> Import the personalised trial licence supplied by Brightlane.<br>"
                + "<b>Purchase:</b> Export a commercial licence request and send it to Brightlane.<br>"
                + "<b>Renewal:</b> Import the renewed licence supplied by Brightlane; a new request is not normally required.", 650));
        content.add(Box.createVerticalStrut(16));
        JLabel setupLabel = label("Request a trial or commercial licence file:", BODY);
        setupLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(setupLabel);
        // A borderless button styled as an underlined link, so it stays reachable by keyboard and
        // carries an accessible name.
        JButton setupLink = new JButton("<html><u>" + LICENCE_SETUP_URL + "</u></html>");
        setupLink.setFont(BODY);
        setupLink.setForeground(INDIGO);
        setupLink.setHorizontalAlignment(SwingConstants.LEFT);
        setupLink.setAlignmentX(Component.LEFT_ALIGNMENT);
        setupLink.setBorder(new EmptyBorder(4, 0, 2, 0));
        setupLink.setBorderPainted(false);
        setupLink.setContentAreaFilled(false);
        setupLink.setFocusPainted(true);
        setupLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setupLink.setToolTipText("Open the " + PRODUCT_NAME + " licence setup page");
        setupLink.getAccessibleContext().setAccessibleName("Open the " + PRODUCT_NAME + " licence setup page");
        setupLink.addActionListener(event -> openLicenceSetupPage(dialog));
        content.add(setupLink);
        dialog.add(content, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        buttons.setBackground(PALE);
        JButton request = secondaryButton("Export licence request");
        request.addActionListener(event -> exportLicenseRequest());
        JButton importButton = primaryButton("Import licence");
        // Cancelling the chooser leaves the dialog open. A successful import refreshes the footer,
        // records whether the returned check is active, confirms and closes; any exception shows
        // its message and leaves the dialog open for another attempt.
        importButton.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Import Brightlane licence");
            chooser.setFileFilter(new FileNameExtensionFilter("Brightlane licence (*.dvmlicence)", "dvmlicence"));
            if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) return;
            try {
                LicenseService.Check check = LicenseService.importLicense(chooser.getSelectedFile().toPath(), Instant.now());
                refreshLicenseStatus(check);
                activated[0] = check.active();
                JOptionPane.showMessageDialog(dialog,
                        "Licence activated for " + check.license().licensedTo() + ".",
                        "Activation complete", JOptionPane.INFORMATION_MESSAGE);
                dialog.dispose();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(dialog, ex.getMessage(),
                        "Licence could not be imported", JOptionPane.ERROR_MESSAGE);
            }
        });
        JButton close = secondaryButton(activationRequired ? "Close application" : "Close");
        // With activation required this also disposes the main frame, so main sees it as no longer
        // displayable and skips the disclaimer.
        close.addActionListener(event -> {
            dialog.dispose();
            if (activationRequired) dispose();
        });
        buttons.add(request);
        buttons.add(close);
        buttons.add(importButton);
        dialog.add(buttons, BorderLayout.SOUTH);
        // Enter triggers Import by default.
        dialog.getRootPane().setDefaultButton(importButton);
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                dialog.dispose();
                if (activationRequired) SoftwareCvAssessorDesktop.this.dispose();
            }
        });
        packWindowToContent(dialog, this);
        dialog.setVisible(true);
        // Rechecks the installed licence as well, so the result is true whenever a licence is
        // active when the dialog closes, not only after an import here.
        return activated[0] || LicenseService.checkInstalledLicense(Instant.now()).active();
    }

    /**
     * Falls back to a message holding the address in a read-only, wrapping text area, so it can be
     * selected and copied, whenever the desktop cannot browse or browse throws.
     */
    private void openLicenceSetupPage(Component owner) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("Browser launching is not available on this system.");
            }
            Desktop.getDesktop().browse(URI.create(LICENCE_SETUP_URL));
        } catch (Exception e) {
            JTextArea area = new JTextArea("Open this address in your browser:\n" + LICENCE_SETUP_URL);
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setFont(BODY);
            area.setBackground(PALE);
            area.setBorder(new EmptyBorder(8, 8, 8, 8));
            JOptionPane.showMessageDialog(owner, area, "Open licence setup page",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Asks for a destination, proposing a fixed file name, and lets LicenseService write the
     * request; the value it returns is shown as the saved location. Cancelling does nothing; any
     * exception becomes an error dialog with its message.
     */
    private void exportLicenseRequest() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save commercial licence request");
        chooser.setSelectedFile(new File("Brightlane-CV-Signal.dvmrequest"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            var saved = LicenseService.exportRequest(chooser.getSelectedFile().toPath());
            JOptionPane.showMessageDialog(this,
                    "Commercial licence request saved to:\n" + saved
                            + "\n\nSend this file to Brightlane. It contains a hashed installation binding, but no CV or assessment data.",
                    "Licence request created", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Could not create licence request",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds the dialog status as HTML; each licence value is escaped because it is inserted into
     * markup.
     */
    private static String licenseStatusHtml(LicenseService.Check check) {
        if (check.active()) {
            LicenseService.License license = check.license();
            return "<b>Active " + escape(license.type().name().toLowerCase(Locale.ROOT)) + " licence</b><br>"
                    + "Licensed to: " + escape(license.licensedTo()) + "<br>"
                    + "Licence ID: " + escape(license.licenseId()) + "<br>"
                    + "Valid until: " + escape(license.validUntil().toString());
        }
        // An inactive check shows the service's message in place of licence details.
        return "<b>Licence unavailable</b><br>" + escape(check.message());
    }

    /**
     * The licence type's enum name is recased by keeping its first letter and lowercasing the
     * rest, so a name ABCD reads Abcd in the footer; the expiry is formatted in the system default
     * time zone.
     */
    private void refreshLicenseStatus(LicenseService.Check check) {
        String message = check.active()
                ? check.license().type().name().substring(0, 1)
                + check.license().type().name().substring(1).toLowerCase(Locale.ROOT)
                + " licence • valid until "
                + DateTimeFormatter.ofPattern("d MMM uuuu").withZone(ZoneId.systemDefault()).format(check.license().validUntil())
                : "Licence required";
        licenseStatusLabel.setText(message);
        licenseStatusLabel.setToolTipText(check.message());
    }

    private void showRequiredDisclaimerIfNeeded() {
        // An absent key reads as the empty string, which never equals the version, so the
        // disclaimer appears on first run and again whenever DISCLAIMER_VERSION changes.
        if (!DISCLAIMER_VERSION.equals(USER_PREFERENCES.get(ACCEPTED_DISCLAIMER_KEY, ""))) {
            showDisclaimerDialog(true);
        }
    }

    /**
     * In required mode the only ways out are accepting, which stores the version, or closing,
     * which ends the process; in optional mode Close, Escape and the window button simply dispose
     * the dialog.
     */
    private void showDisclaimerDialog(boolean requiredAcceptance) {
        JDialog dialog = new JDialog(this,
                requiredAcceptance ? "Review and accept before using" : "Disclaimer and mathematical model",
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setIconImages(getIconImages());
        dialog.setLayout(new BorderLayout(0, 0));

        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(INDIGO_DARK);
        header.setBorder(new EmptyBorder(18, 24, 16, 24));
        JLabel title = label("Responsible-use disclaimer", new Font(FONT_FAMILY, Font.BOLD, 22));
        title.setForeground(YELLOW);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel version = label("Document version " + DISCLAIMER_VERSION + "  •  Application " + APP_VERSION,
                new Font(FONT_FAMILY, Font.PLAIN, 13));
        version.setForeground(Color.WHITE);
        version.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(title);
        header.add(Box.createVerticalStrut(5));
        header.add(version);
        dialog.add(header, BorderLayout.NORTH);

        JEditorPane body = new JEditorPane("text/html", disclaimerHtml());
        body.setEditable(false);
        body.setFocusable(true);
        body.setBackground(Color.WHITE);
        body.setBorder(new EmptyBorder(12, 18, 12, 18));
        body.getAccessibleContext().setAccessibleName("Disclaimer and mathematical model");
        body.getAccessibleContext().setAccessibleDescription(
                "Complete responsible-use terms, mathematical model, limitations, and responsibilities");
        // Moves the caret to the start so the scroll pane opens at the top of the document.
        body.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(body);
        scroll.setPreferredSize(new Dimension(780, 500));
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        dialog.add(scroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        buttons.setBackground(PALE);
        buttons.setBorder(new MatteBorder(1, 0, 0, 0, BORDER));
        if (requiredAcceptance) {
            buttons.add(label("Study the model carefully before accepting.", new Font(FONT_FAMILY, Font.BOLD, 13)));
            JButton decline = secondaryButton("Close application");
            // Disposes both windows and then ends the process at once, so nothing after the dialog
            // runs.
            decline.addActionListener(event -> { dialog.dispose(); dispose(); System.exit(0); });
            JButton accept = primaryButton("I understand and accept");
            accept.addActionListener(event -> {
                // Stored before disposing, so the next start skips this dialog.
                USER_PREFERENCES.put(ACCEPTED_DISCLAIMER_KEY, DISCLAIMER_VERSION);
                dialog.dispose();
            });
            buttons.add(decline);
            buttons.add(accept);
            dialog.getRootPane().setDefaultButton(accept);
            dialog.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent e) {
                    dialog.dispose();
                    SoftwareCvAssessorDesktop.this.dispose();
                    System.exit(0);
                }
            });
        } else {
            JButton close = primaryButton("Close");
            close.addActionListener(event -> dialog.dispose());
            buttons.add(close);
            dialog.getRootPane().setDefaultButton(close);
            installEscapeClose(dialog);
            // Replaces the DO_NOTHING_ON_CLOSE set above, which only required mode needs.
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        }
        dialog.add(buttons, BorderLayout.SOUTH);
        packWindowToContent(dialog, this);
        dialog.setVisible(true);
    }

    /**
     * Fixed HTML rendered by the editor pane. The weight table, multipliers, penalties and (T, K)
     * pairs here are literals, not read from Role, MULTIPLIERS or PENALTIES, so a change to those
     * constants needs a matching edit here; the self-test only checks that five phrases are
     * present.
     */
    private static String disclaimerHtml() {
        // Single quotes are removed from the font family because it sits inside a single-quoted
        // CSS value.
        return "<html><head><style>"
                + "body{font-family:'" + FONT_FAMILY.replace("'", "") + "';font-size:13px;color:#172033;line-height:1.42;margin:8px 16px;}"
                + "h1{color:#1F2A5A;font-size:22px;margin:16px 0 7px;}h2{color:#28356E;font-size:17px;margin:15px 0 6px;}"
                + "h3{color:#28356E;font-size:14px;margin:12px 0 5px;}p{margin:5px 0 9px;}li{margin:3px 0;}"
                + ".notice{background:#FFF9E6;border-left:5px solid #F5C518;padding:10px 12px;margin:10px 0;}"
                + ".formula{background:#F8FAFC;border-left:5px solid #28356E;padding:9px 12px;margin:8px 0;font-weight:bold;}"
                + "table{border-collapse:collapse;width:100%;margin:8px 0;}th{background:#28356E;color:white;}"
                + "th,td{border:1px solid #D8DEE9;padding:6px;text-align:left;}</style></head><body>"
                + "<div class='notice'><b>Important:</b> This tool provides a heuristic, evidence-based CV screening score. It is not a validated prediction of interview, hiring, employment performance or job-offer outcomes, and it must not be the sole basis for an employment decision.</div>"
                + "<h1>1. Purpose and scope</h1><p>Brightlane CV Signal helps reviewers organize job-related CV evidence for Software Engineering Intern, Software Engineer (SE) and Senior Software Engineer (SSE) roles. Users and deploying organizations remain responsible for lawful criteria, reviewer instructions, notices, accommodations, records and final decisions.</p>"
                + "<h1>2. Meaning and limitations of the score</h1><p>The model is heuristic. Its current weights and parameters reflect professional judgment, not demonstrated statistical calibration for a particular employer or labour market. Describe the result as a screening-alignment or shortlist-readiness score, not a scientifically established probability. A value such as 73.1/100 does not mean a 73.1% chance of an interview, offer or successful performance. Scores from different vacancies, reviewers, role levels, model versions or organizations may not be directly comparable.</p>"
                + "<h1>3. Mathematical model</h1>"
                + "<div class='notice'><b>Model-use condition:</b> Do not use this system until responsible stakeholders have carefully studied the complete model, confirmed that its questions and settings are job-related, evaluated its limitations and risks, and documented that it is appropriate for the intended role, population, jurisdiction and decision process.</div>"
                + "<h2>3.1 Evidence scale and category scores</h2><p>Each of 48 questions receives an integer evidence score: 0 = missing, irrelevant or contradicted; 1 = weak claim with little evidence; 2 = relevant but generic; 3 = strong and specific; 4 = exceptional, quantified and verifiable.</p>"
                + "<div class='formula'>C<sub>i</sub> = 100 × sum(question scores in category i) ÷ (4 × n<sub>i</sub>)</div>"
                + "<p>The eight category question counts are 5, 7, 7, 5, 5, 6, 5 and 8. Example tips are explanatory only and do not enter the calculation.</p>"
                + "<h2>3.2 Role weights</h2><table><tr><th>Category</th><th>Intern</th><th>SE</th><th>SSE</th></tr>"
                + "<tr><td>Role alignment</td><td>15%</td><td>15%</td><td>10%</td></tr>"
                + "<tr><td>Technical capability</td><td>25%</td><td>25%</td><td>25%</td></tr>"
                + "<tr><td>Experience and delivery</td><td>10%</td><td>20%</td><td>20%</td></tr>"
                + "<tr><td>Engineering impact</td><td>5%</td><td>15%</td><td>15%</td></tr>"
                + "<tr><td>Collaboration and communication</td><td>10%</td><td>10%</td><td>10%</td></tr>"
                + "<tr><td>Leadership and seniority</td><td>5%</td><td>5%</td><td>15%</td></tr>"
                + "<tr><td>Learning and professional growth</td><td>20%</td><td>5%</td><td>2%</td></tr>"
                + "<tr><td>CV quality and credibility</td><td>10%</td><td>5%</td><td>3%</td></tr></table>"
                + "<div class='formula'>S = sum(w<sub>i</sub> × C<sub>i</sub>)</div>"
                + "<h2>3.3 Essential requirements and red flags</h2><p>Essential multiplier M: all demonstrated 1.00; one unclear 0.90; one missing 0.75; two missing 0.55; wrong level or discipline 0.35; mandatory legal/working condition cannot be met 0.00. Only genuine mandatory requirements may be used.</p>"
                + "<p>Red-flag deductions P: minor formatting/grammar/readability 2; generic CV 5; unclear dates/responsibilities 5; multiple inconsistencies 8; unsupported technology claims 5; major exaggerated or contradictory claim 10.</p>"
                + "<div class='formula'>S<sub>final</sub> = clamp(S × M − P, 0, 100)</div>"
                + "<h2>3.4 Logistic conversion</h2><div class='formula'>Converted value = 100 ÷ [1 + exp(−(S<sub>final</sub> − T) ÷ K)]</div>"
                + "<p>Parameters (T, K): Intern (62, 9), SE (67, 8), SSE (72, 7). Interpretation: 85–100 very strong; 70–84.99 strong; 55–69.99 competitive; 40–54.99 borderline; 20–39.99 low; 0–19.99 major mismatch or insufficient evidence.</p>"
                + "<h1>4. Decision support and human review</h1><p>The application must support, not replace, informed human judgment. It must not autonomously reject, shortlist, rank, hire or determine access to employment. A trained reviewer must examine the complete CV, genuinely job-related requirements, all responses, context, reasonable accommodations and other lawful information, and may question or override the result.</p>"
                + "<h1>5. No guarantee or professional advice</h1><p>The application and outputs are provided for informational and workflow-support purposes without guarantees of accuracy, completeness, reviewer consistency, suitability, compliance or any employment outcome. This is not legal, HR, statistical, psychological or compliance advice. Obtain advice from qualified professionals.</p>"
                + "<h1>6. Validation, fairness and accessibility</h1><ul><li>Validate criteria and interpretation for the intended role, population and use case.</li><li>Train reviewers, measure consistency, monitor false rejection and potential adverse impact, and review material changes.</li><li>Never use or infer protected or sensitive characteristics. Consider proxies, data minimization, appropriate redaction and fairness testing.</li><li>Provide legally required accommodations and alternative assessment processes.</li></ul>"
                + "<h1>7. Automated-employment-tool obligations</h1><p>Depending on configuration, influence and jurisdiction, the application may form part of an automated or algorithmic employment selection process. Notices, bias audits, impact assessments, records, accessibility, data protection, explanations, alternatives or human review may be required. Formula transparency alone does not establish validity, fairness or compliance.</p>"
                + "<h1>8. Methodology changes</h1><p>Material methodology changes must be versioned, documented, reviewed and tested. Saved assessments should identify the model version. Recalculated results must be distinguished from original saved results.</p>"
                + "<h1>9. Local data and privacy</h1><p>Saved identifiers, roles, dates, answers, adjustments and results remain in the operating-system user's application-data folder unless copied, backed up or synchronized by another system. Use non-sensitive identifiers, restrict device access, define retention and deletion procedures, apply disk protection, and meet applicable privacy obligations. Local records are not encrypted by the application.</p>"
                + "<h1>10. Limitation of liability and assumption of risk</h1><p>To the fullest extent permitted by applicable law, the product owners, developers, licensors, contributors and distributors will not be liable for losses, damages, costs, claims or adverse outcomes arising from use, inability to use, misuse of, or reliance on the application or its outputs. This includes hiring or rejection decisions, lost opportunities or profits, business interruption, data loss or corruption, reputational harm, discrimination claims, regulatory action, and indirect, incidental, special, consequential or punitive damages.</p>"
                + "<p>The user and deploying organization assume responsibility for studying the model, determining fitness for purpose, validating the complete selection process, protecting data, complying with applicable requirements, maintaining human oversight and making all final decisions.</p>"
                + "<div class='notice'><b>Legal boundary:</b> Nothing here excludes or limits liability that cannot lawfully be excluded or limited. Scope and enforceability vary by jurisdiction and contract. Qualified legal counsel should adapt and approve these terms before distribution or operational use.</div>"
                + "<h1>11. Acceptance</h1><p>By accepting and using the application, the user confirms that responsible stakeholders have carefully studied the mathematical model, understood its assumptions and limitations, assessed suitability for the intended use, and accepted responsibility for final employment decisions and operational outcomes. If these terms are unacceptable, close and do not use the application.</p>"
                + "</body></html>";
    }

    /**
     * The card names here must match the names passed to showCard; only the first card added
     * matters for what shows at start.
     */
    private void buildUi() {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(PALE);
        getContentPane().add(buildHeader(), BorderLayout.NORTH);
        cards.setBackground(PALE);
        cards.add(buildWelcome(), "welcome");
        cards.add(buildQuestionnaire(), "questions");
        cards.add(buildAdjustments(), "adjustments");
        getContentPane().add(cards, BorderLayout.CENTER);
        getContentPane().add(buildFooter(), BorderLayout.SOUTH);
    }

    /**
     * The year is read once, when the footer is built.
     */
    private JPanel buildFooter() {
        int currentYear = Year.now().getValue();
        JPanel footer = new JPanel(new BorderLayout(16, 0));
        footer.setBackground(Color.WHITE);
        footer.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, BORDER),
                new EmptyBorder(8, 28, 8, 28)));

        Font metadataFont = new Font(FONT_FAMILY, Font.PLAIN, 12);
        JLabel copyright = label("© " + currentYear + " Brightlane. All rights reserved.", metadataFont);
        copyright.setForeground(MUTED);

        JLabel version = label(PRODUCT_NAME + "  •  Version " + APP_VERSION, metadataFont);
        version.setForeground(MUTED);
        // The footer is where licenseStatusLabel is placed and styled; its text comes from
        // refreshLicenseStatus.
        licenseStatusLabel.setFont(metadataFont);
        licenseStatusLabel.setForeground(INDIGO);

        JPanel rightMetadata = new JPanel(new FlowLayout(FlowLayout.RIGHT, 14, 0));
        rightMetadata.setOpaque(false);
        rightMetadata.add(licenseStatusLabel);
        rightMetadata.add(version);

        footer.add(copyright, BorderLayout.WEST);
        footer.add(rightMetadata, BorderLayout.EAST);

        footer.getAccessibleContext().setAccessibleName("Application copyright and version");
        footer.getAccessibleContext().setAccessibleDescription(
                "Copyright " + currentYear + " Brightlane. Brightlane CV Signal version " + APP_VERSION);
        return footer;
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout(20, 0));
        header.setBackground(INDIGO_DARK);
        header.setBorder(new EmptyBorder(18, 28, 18, 28));
        JLabel brand = new JLabel(PRODUCT_NAME);
        brand.setForeground(YELLOW);
        brand.setFont(new Font(FONT_FAMILY, Font.BOLD, 20));
        pageTitle.setForeground(Color.WHITE);
        pageTitle.setFont(BODY);
        // Initial text only; showCard replaces it on every card change.
        pageTitle.setText("Evidence-based software CV screening");
        header.add(brand, BorderLayout.WEST);
        header.add(pageTitle, BorderLayout.EAST);
        return header;
    }

    /**
     * Builds the setup card. Start becomes the frame's default button so Enter begins the
     * assessment from the identifier field; startAssessment removes it again once the questions
     * are shown.
     */
    private JPanel buildWelcome() {
        JPanel root = centeredPanel();
        JPanel card = whiteCard();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        JLabel title = label("Review one CV consistently", TITLE);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel intro = html("Choose the target role, then rate the evidence in the CV across eight guided sections."
                + "<br>You can save the completed assessment locally and return to it later.", 650);
        intro.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(title);
        card.add(Box.createVerticalStrut(12));
        card.add(intro);
        card.add(Box.createVerticalStrut(28));
        card.add(fieldLabel("Assessment identifier *"));
        // Caps BoxLayout growth so the field does not stretch across the whole card.
        candidateField.setMaximumSize(new Dimension(420, 38));
        candidateField.setAlignmentX(Component.LEFT_ALIGNMENT);
        candidateField.setToolTipText("Required. Use a non-sensitive reference you can recognize later, such as APPL-1042.");
        candidateField.getAccessibleContext().setAccessibleName("Assessment identifier, required");
        candidateField.getAccessibleContext().setAccessibleDescription(
                "Required before starting; use a non-sensitive reference rather than a candidate name");
        card.add(candidateField);
        JLabel identifierHint = label("Required before starting • Use a non-sensitive reference such as APPL-1042",
                new Font(FONT_FAMILY, Font.PLAIN, 12));
        identifierHint.setForeground(MUTED);
        identifierHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(Box.createVerticalStrut(5));
        card.add(identifierHint);
        card.add(Box.createVerticalStrut(18));
        card.add(fieldLabel("Target role"));
        roleBox.setMaximumSize(new Dimension(420, 38));
        roleBox.setFont(BODY);
        roleBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(roleBox);
        card.add(Box.createVerticalStrut(24));
        JLabel scale = html("<b>Scoring guide</b><br>0 Missing &nbsp; • &nbsp; 1 Weak &nbsp; • &nbsp; 2 Relevant &nbsp; • &nbsp; 3 Strong &nbsp; • &nbsp; 4 Exceptional", 650);
        scale.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(scale);
        card.add(Box.createVerticalStrut(28));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        buttons.setOpaque(false);
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton start = primaryButton("Start assessment");
        start.addActionListener(event -> startAssessment());
        JButton saved = secondaryButton("Saved assessments");
        saved.addActionListener(event -> showSavedAssessments());
        start.setMnemonic('S');
        saved.setMnemonic('V');
        getRootPane().setDefaultButton(start);
        buttons.add(start);
        buttons.add(saved);
        card.add(buttons);
        root.add(card);
        return root;
    }

    /**
     * Builds every category card up front, so answers and weightLabels are complete before any
     * navigation reads them.
     */
    private JPanel buildQuestionnaire() {
        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBackground(PALE);
        root.setBorder(new EmptyBorder(18, 28, 20, 28));
        progress.setStringPainted(true);
        progress.setForeground(YELLOW);
        progress.setBackground(YELLOW_SOFT);
        progress.getAccessibleContext().setAccessibleDescription("Assessment section progress");
        root.add(progress, BorderLayout.NORTH);
        // Categories are added in index order, which is what keeps answers and weightLabels
        // aligned with QUESTIONS.
        for (int category = 0; category < QUESTIONS.length; category++) {
            questionHost.add(buildCategory(category), "c" + category);
        }
        root.add(questionHost, BorderLayout.CENTER);
        return root;
    }

    /**
     * Builds one category card: a title row whose weight label is filled later, a scrolling list
     * of statements each with a tip button and a score combo, and Back and Next buttons bound to
     * this category index.
     */
    private JPanel buildCategory(int category) {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(PALE);
        JPanel card = whiteCard();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        JPanel titleRow = new JPanel(new BorderLayout());
        titleRow.setOpaque(false);
        JLabel title = label(CATEGORY_NAMES[category], HEADING);
        // Left empty here because the weight depends on the role chosen at start.
        JLabel weight = label("", new Font(FONT_FAMILY, Font.BOLD, 13));
        weight.setForeground(INDIGO);
        weightLabels.add(weight);
        titleRow.add(title, BorderLayout.WEST);
        titleRow.add(weight, BorderLayout.EAST);
        card.add(titleRow);
        card.add(Box.createVerticalStrut(8));
        JLabel hint = label("Rate only evidence visible in the CV. Use Example tip when the wording is unfamiliar.", BODY);
        hint.setForeground(MUTED);
        card.add(hint);
        card.add(Box.createVerticalStrut(12));
        for (int q = 0; q < QUESTIONS[category].length; q++) {
            String question = QUESTIONS[category][q];
            JPanel row = new JPanel(new BorderLayout(20, 4));
            row.setOpaque(false);
            row.setBorder(new MatteBorder(1, 0, 0, 0, BORDER));
            JPanel textColumn = new JPanel();
            textColumn.setOpaque(false);
            textColumn.setLayout(new BoxLayout(textColumn, BoxLayout.Y_AXIS));
            JLabel text = html(question, 555);
            text.setAlignmentX(Component.LEFT_ALIGNMENT);
            text.setBorder(new EmptyBorder(13, 0, 5, 0));
            JButton tip = tipButton(EXAMPLE_TIPS[category][q]);
            tip.setAlignmentX(Component.LEFT_ALIGNMENT);
            textColumn.add(text);
            textColumn.add(tip);
            textColumn.add(Box.createVerticalStrut(8));
            // Index 0 is the unselected placeholder; indexes 1 to 5 map to scores 0 to 4, so
            // choosing item 4, 3 — Strong, stores a score of 3.
            JComboBox<String> combo = new JComboBox<>();
            combo.addItem("Select score…");
            for (int score = 0; score < SCORE_LABELS.length; score++) combo.addItem(score + " — " + SCORE_LABELS[score]);
            combo.setPreferredSize(new Dimension(190, 34));
            combo.setFont(BODY);
            answers.add(combo);
            combo.getAccessibleContext().setAccessibleName("Score for: " + question);
            combo.getAccessibleContext().setAccessibleDescription(
                    "Select a score from zero, missing evidence, to four, exceptional evidence");
            row.add(textColumn, BorderLayout.CENTER);
            row.add(combo, BorderLayout.EAST);
            card.add(row);
        }
        JScrollPane scroll = new JScrollPane(card);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        root.add(scroll, BorderLayout.CENTER);
        JPanel navigation = new JPanel(new BorderLayout());
        navigation.setOpaque(false);
        navigation.setBorder(new EmptyBorder(12, 0, 0, 0));
        // On the first category Back returns to setup; on the last, Next leads to the final
        // review.
        JButton back = secondaryButton(category == 0 ? "Back to setup" : "Previous");
        JButton next = primaryButton(category == QUESTIONS.length - 1 ? "Continue" : "Next category");
        back.setMnemonic('B');
        next.setMnemonic('N');
        // The listeners capture this category's index, so navigation never depends on the shared
        // categoryIndex field.
        back.addActionListener(event -> previous(category));
        next.addActionListener(event -> next(category));
        navigation.add(back, BorderLayout.WEST);
        navigation.add(next, BorderLayout.EAST);
        root.add(navigation, BorderLayout.SOUTH);
        return root;
    }

    /**
     * Builds the final-review card: the essential choice and red-flag boxes feed showResults, and
     * Back returns to the last category rather than the first.
     */
    private JPanel buildAdjustments() {
        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBackground(PALE);
        root.setBorder(new EmptyBorder(18, 28, 20, 28));
        JPanel card = whiteCard();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.add(label("Final review", TITLE));
        card.add(Box.createVerticalStrut(8));
        card.add(label("Apply only genuine mandatory requirements and evidenced red flags.", BODY));
        card.add(Box.createVerticalStrut(22));
        card.add(fieldLabel("Essential requirements"));
        essentialBox.setMaximumSize(new Dimension(420, 38));
        essentialBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        essentialBox.setFont(BODY);
        card.add(essentialBox);
        card.add(Box.createVerticalStrut(24));
        card.add(fieldLabel("Red flags"));
        for (int i = 0; i < RED_FLAGS.length; i++) {
            // The deduction shown in each label is read from PENALTIES, so the text always matches
            // the points subtracted.
            flagBoxes[i] = new JCheckBox(RED_FLAGS[i] + "  (−" + PENALTIES[i] + ")");
            flagBoxes[i].setOpaque(false);
            flagBoxes[i].setFont(BODY);
            JPanel flagRow = new JPanel(new BorderLayout(12, 0));
            flagRow.setOpaque(false);
            flagRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Full width but a fixed height, so BoxLayout does not stretch flag rows vertically.
            flagRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            flagRow.add(flagBoxes[i], BorderLayout.CENTER);
            flagRow.add(redFlagTipButton(RED_FLAGS[i], RED_FLAG_TIPS[i]), BorderLayout.EAST);
            card.add(Box.createVerticalStrut(8));
            card.add(flagRow);
        }
        JLabel note = html("<b>Fairness reminder:</b> Do not consider names, photos, age, gender, ethnicity, religion, marital status, disability, or other protected characteristics.", 700);
        note.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, BORDER), new EmptyBorder(18, 0, 0, 0)));
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(Box.createVerticalStrut(24));
        card.add(note);
        JScrollPane scroll = new JScrollPane(card);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        root.add(scroll, BorderLayout.CENTER);
        JPanel navigation = new JPanel(new BorderLayout());
        navigation.setOpaque(false);
        JButton back = secondaryButton("Back to questions");
        JButton calculate = primaryButton("Calculate result");
        back.setMnemonic('B');
        calculate.setMnemonic('C');
        back.addActionListener(event -> showCategory(QUESTIONS.length - 1));
        calculate.addActionListener(event -> showResults());
        navigation.add(back, BorderLayout.WEST);
        navigation.add(calculate, BorderLayout.EAST);
        root.add(navigation, BorderLayout.SOUTH);
        return root;
    }

    /**
     * Checks the identifier, clears the default button, writes the chosen role's weight into each
     * category label and opens category 0. loadAssessment also passes through here, so a loaded
     * record shows its own role's weights.
     */
    private void startAssessment() {
        if (!identifierProvided(candidateField.getText())) {
            JOptionPane.showMessageDialog(this,
                    "Enter an assessment identifier before starting.\n\nUse a non-sensitive reference such as APPL-1042.",
                    "Assessment identifier required", JOptionPane.WARNING_MESSAGE);
            candidateField.requestFocusInWindow();
            return;
        }
        // Without this, Enter pressed on later cards would keep triggering Start.
        getRootPane().setDefaultButton(null);
        Role role = (Role) roleBox.getSelectedItem();
        // Each role's weights array must have one entry per category, QUESTIONS.length in all.
        for (int category = 0; category < QUESTIONS.length; category++) {
            weightLabels.get(category).setText("Weight: " + role.weights[category] + "%");
        }
        showCategory(0);
    }

    /**
     * From category 0 Back returns to setup; answers are kept either way.
     */
    private void previous(int category) {
        if (category == 0) showCard("welcome"); else showCategory(category - 1);
    }

    /**
     * Moves forward only when every question in the category has a score. The last category leads
     * to the final review card.
     */
    private void next(int category) {
        // Shows the warning, then moves focus to the first unanswered combo in this category so
        // the reviewer lands on it.
        if (!categoryComplete(category)) {
            int missingIndex = firstAnswerIndex(category);
            JOptionPane.showMessageDialog(this,
                    "Please score every statement before continuing.\n\nThe first unanswered statement has been selected for you.",
                    "Complete this section", JOptionPane.WARNING_MESSAGE);
            answers.get(missingIndex).requestFocusInWindow();
            return;
        }
        // The last category has no following category card, so it continues to the adjustments
        // card.
        if (category == QUESTIONS.length - 1) showCard("adjustments");
        else showCategory(category + 1);
    }

    /**
     * Returns the flat answers index of the first combo still on the placeholder. The offset sums
     * earlier category sizes: category 2 starts at 5 + 7 = 12 and spans 12 to 18. If every combo
     * is answered it returns the category's first index.
     */
    private int firstAnswerIndex(int category) {
        int start = 0;
        for (int i = 0; i < category; i++) start += QUESTIONS[i].length;
        for (int i = start; i < start + QUESTIONS[category].length; i++) {
            if (answers.get(i).getSelectedIndex() == 0) return i;
        }
        return start;
    }

    /**
     * Same offset calculation as firstAnswerIndex; a category is complete when no combo in its
     * range still sits on index 0.
     */
    private boolean categoryComplete(int category) {
        int start = 0;
        for (int i = 0; i < category; i++) start += QUESTIONS[i].length;
        for (int i = start; i < start + QUESTIONS[category].length; i++) {
            if (answers.get(i).getSelectedIndex() == 0) return false;
        }
        return true;
    }

    /**
     * categoryIndex is set before showCard is called, so the header shows this category's name.
     */
    private void showCategory(int idx) {
        categoryIndex = idx;
        ((CardLayout) questionHost.getLayout()).show(questionHost, "c" + idx);
        // Category 0 sets the bar to 1, so the last category fills it.
        progress.setValue(idx + 1);
        progress.setString("Section " + (idx + 1) + " of " + QUESTIONS.length + " • " + CATEGORY_NAMES[idx]);
        showCard("questions");
    }

    /**
     * Unknown names fall to the default header text, which is also what the welcome card shows.
     */
    private void showCard(String name) {
        ((CardLayout) cards.getLayout()).show(cards, name);
        pageTitle.setText(switch (name) {
            case "questions" -> CATEGORY_NAMES[categoryIndex];
            case "adjustments" -> "Final review";
            default -> "Evidence-based software CV screening";
        });
    }

    /**
     * Recomputes everything from the live controls, not from any saved record. Each category score
     * is 100 times the sum of its answers over 4 times its statement count; the weighted score
     * sums category score times role weight over 100; the multiplier and penalties give the
     * adjusted score, clamped to 0..100; probability maps that through the role's logistic curve.
     */
    private void showResults() {
        Role role = (Role) roleBox.getSelectedItem();
        double[] categoryScores = new double[QUESTIONS.length];
        int answerIndex = 0;
        for (int category = 0; category < QUESTIONS.length; category++) {
            int total = 0;
            for (int q = 0; q < QUESTIONS[category].length; q++) {
                // Index minus 1 turns the combo position into a score; answerIndex walks the flat
                // list in QUESTIONS order across all categories.
                total += answers.get(answerIndex++).getSelectedIndex() - 1;
            }
            // Five answers of 3 give 100 × 15 ÷ (4 × 5) = 75.
            categoryScores[category] = 100.0 * total / (4.0 * QUESTIONS[category].length);
        }
        double weighted = 0.0;
        for (int category = 0; category < QUESTIONS.length; category++) {
            // Weights are percentages summing to 100, so with every category at 75 the weighted
            // score is 75.
            weighted += categoryScores[category] * role.weights[category] / 100.0;
        }
        double penalty = 0.0;
        for (int i = 0; i < flagBoxes.length; i++) {
            if (flagBoxes[i].isSelected()) penalty += PENALTIES[i];
        }
        // Multiplier first, then penalties, then clamp. Weighted 75 with one requirement unclear
        // (0.90) and the generic-CV flag (5) gives 75 × 0.90 − 5 = 62.5; weighted 20 with all six
        // flags (35) gives −15, clamped to 0.
        double adjusted = Math.max(0.0, Math.min(100.0, weighted * MULTIPLIERS[essentialBox.getSelectedIndex()] - penalty));
        // For SE (67, 8), an adjusted 62.5 gives 100 ÷ (1 + e^0.5625) ≈ 36.3.
        double probability = probability(adjusted, role.threshold, role.steepness);

        JDialog dialog = new JDialog(this, "Assessment result", true);
        dialog.getAccessibleContext().setAccessibleDescription("Calculated assessment result and score breakdown");
        JPanel root = new JPanel(new BorderLayout(0, 16));
        root.setBackground(PALE);
        root.setBorder(new EmptyBorder(24, 28, 22, 28));
        JPanel scoreCard = whiteCard();
        scoreCard.setLayout(new BorderLayout(25, 0));
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
        JLabel probLabel = new JLabel(String.format(Locale.ROOT, "%.1f%%", probability), SwingConstants.CENTER);
        probLabel.setFont(new Font(FONT_FAMILY, Font.BOLD, 42));
        // Three bands with the same 70 and 55 cut-offs the comparison chart's barColor uses.
        probLabel.setForeground(probability >= 70 ? new Color(22, 163, 74)
                : probability >= 55 ? new Color(154, 103, 0)
                : new Color(197, 59, 59));
        probLabel.setPreferredSize(new Dimension(180, 110));
        scoreCard.add(probLabel, BorderLayout.WEST);
        // A blank identifier falls back to a generic name; the identifier is escaped because it is
        // placed into HTML.
        String candidate = candidateField.getText().isBlank() ? "Candidate" : candidateField.getText().trim();
        JLabel summary = html("<span style='font-size:17px'><b>" + escape(candidate) + "</b></span><br>"
                + role.label + "<br><br><b>" + interpretation(probability) + "</b><br>"
                + recommendation(probability), 450);
        scoreCard.add(summary, BorderLayout.CENTER);
        root.add(scoreCard, BorderLayout.NORTH);

        JPanel breakdown = whiteCard();
        breakdown.setLayout(new BoxLayout(breakdown, BoxLayout.Y_AXIS));
        breakdown.add(label("Score breakdown", HEADING));
        for (int category = 0; category < QUESTIONS.length; category++) {
            JPanel row = new JPanel(new BorderLayout());
            row.setOpaque(false);
            row.setBorder(new EmptyBorder(5, 0, 5, 0));
            row.add(label(CATEGORY_NAMES[category] + "  (" + role.weights[category] + "%)", BODY), BorderLayout.WEST);
            row.add(label(String.format(Locale.ROOT, "%.1f%%", categoryScores[category]),
                    new Font(FONT_FAMILY, Font.BOLD, 14)), BorderLayout.EAST);
            breakdown.add(row);
        }
        breakdown.add(new JSeparator());
        breakdown.add(resultRow("Weighted CV score", weighted));
        breakdown.add(resultRow("Essential requirement factor", MULTIPLIERS[essentialBox.getSelectedIndex()]));
        // Passed negated so the row reads as a deduction.
        breakdown.add(resultRow("Red-flag penalties", -penalty));
        breakdown.add(resultRow("Final adjusted score", adjusted));
        JScrollPane scroll = new JScrollPane(breakdown);
        scroll.setPreferredSize(new Dimension(680, 350));
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        root.add(scroll, BorderLayout.CENTER);

        // weighted is summed in a loop, so it is copied into an effectively final local that the
        // save listener can capture.
        double finalWeighted = weighted;
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setOpaque(false);
        JButton back = secondaryButton("Back to assessment");
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        actions.setOpaque(false);
        // The label is fixed when the dialog opens; saving sets loadedAssessmentId, so a second
        // press in the same dialog replaces the record just written.
        JButton save = primaryButton(loadedAssessmentId == null ? "Save locally" : "Update saved assessment");
        JButton again = secondaryButton("Start new assessment");
        back.addActionListener(event -> dialog.dispose());
        // Passes the values computed above, so the stored scores match what this dialog shows.
        save.addActionListener(event -> saveCurrentAssessment(finalWeighted, adjusted, probability));
        // Disposes the result dialog before resetting, which returns to the welcome card.
        again.addActionListener(event -> { dialog.dispose(); resetAssessment(); });
        actions.add(save);
        actions.add(again);
        buttons.add(back, BorderLayout.WEST);
        buttons.add(actions, BorderLayout.EAST);
        root.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        // Enter saves by default; Escape closes through installEscapeClose.
        dialog.getRootPane().setDefaultButton(save);
        installEscapeClose(dialog);
        packWindowToContent(dialog, this);
        dialog.setVisible(true);
    }

    /**
     * Reuses loadedAssessmentId when present so the same file is replaced, and keeps that record's
     * original assessedAt by reading it back from storage, falling back to now if it is not found.
     * A fresh assessment gets a random UUID, which also names its file. Answers are stored as
     * selected index minus 1.
     */
    private void saveCurrentAssessment(double weightedScore, double adjustedScore, double probability) {
        String identifier = candidateField.getText().trim();
        if (!identifierProvided(identifier)) {
            JOptionPane.showMessageDialog(this,
                    "Enter an assessment identifier before saving.",
                    "Identifier required", JOptionPane.WARNING_MESSAGE);
            candidateField.requestFocusInWindow();
            return;
        }
        try {
            String id = loadedAssessmentId == null ? UUID.randomUUID().toString() : loadedAssessmentId;
            LocalDateTime assessedAt = loadedAssessmentId == null ? LocalDateTime.now()
                    : findAssessment(id).map(SavedAssessment::assessedAt).orElse(LocalDateTime.now());
            int[] answerScores = answers.stream().mapToInt(combo -> combo.getSelectedIndex() - 1).toArray();
            boolean[] flags = new boolean[flagBoxes.length];
            for (int i = 0; i < flags.length; i++) flags[i] = flagBoxes[i].isSelected();
            writeAssessment(new SavedAssessment(id, identifier, (Role) roleBox.getSelectedItem(),
                    assessedAt, answerScores, essentialBox.getSelectedIndex(), flags,
                    weightedScore, adjustedScore, probability));
            // Set only after a successful write, so a failed first save still creates a new id on
            // the next attempt.
            loadedAssessmentId = id;
            JOptionPane.showMessageDialog(this,
                    "Assessment saved locally.\n\nIdentifier: " + identifier,
                    "Saved", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            showStorageError("The assessment could not be saved.", ex);
        }
    }

    /**
     * Opens a modal browser over the saved files. The refresh runnable rereads the folder each
     * time and rebuilds the table model and the visible list together, so model row i always holds
     * visible.get(i); sorting changes only the view, which convertRowIndexToModel undoes.
     */
    private void showSavedAssessments() {
        JDialog dialog = new JDialog(this, "Saved assessments", true);
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBackground(PALE);
        root.setBorder(new EmptyBorder(20, 22, 20, 22));
        JPanel filters = whiteCard();
        filters.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(3, 4, 3, 4);
        constraints.anchor = GridBagConstraints.WEST;
        // The entries after All roles are in Role.values() order, which the filter relies on when
        // it maps combo index n to Role.values()[n − 1].
        JComboBox<String> roleFilter = new JComboBox<>(new String[] {
                "All roles", Role.INTERN.label, Role.SE.label, Role.SSE.label });
        JTextField identifierFilter = new JTextField(13);
        DatePickerInput fromDatePicker = new DatePickerInput("From date");
        DatePickerInput toDatePicker = new DatePickerInput("To date");
        JButton apply = primaryButton("Apply filters");
        JButton clear = secondaryButton("Clear");
        constraints.gridx = 0; constraints.gridy = 0; filters.add(label("Role", BODY), constraints);
        constraints.gridx = 1; filters.add(roleFilter, constraints);
        constraints.gridx = 2; filters.add(label("Identifier contains", BODY), constraints);
        constraints.gridx = 3; constraints.weightx = 1; constraints.fill = GridBagConstraints.HORIZONTAL;
        filters.add(identifierFilter, constraints);
        constraints.weightx = 0; constraints.fill = GridBagConstraints.NONE;
        constraints.gridx = 0; constraints.gridy = 1; filters.add(label("Date from", BODY), constraints);
        constraints.gridx = 1; filters.add(fromDatePicker, constraints);
        constraints.gridx = 2; filters.add(label("Date to", BODY), constraints);
        constraints.gridx = 3; filters.add(toDatePicker, constraints);
        constraints.gridy = 2; constraints.anchor = GridBagConstraints.EAST;
        JPanel filterActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        filterActions.setOpaque(false);
        filterActions.add(clear); filterActions.add(apply);
        filters.add(filterActions, constraints);
        root.add(filters, BorderLayout.NORTH);
        // Cells are read-only, so a double-click selects and opens a record instead of starting a
        // cell edit.
        DefaultTableModel model = new DefaultTableModel(
                new Object[] {"Assessment date", "Identifier", "Role", "Result"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        JTable table = new JTable(model);
        // Multiple selection is what lets two or more rows be compared.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setRowHeight(30);
        table.setFont(BODY);
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.getAccessibleContext().setAccessibleName("Saved assessments");
        table.getAccessibleContext().setAccessibleDescription(
                "Select one record to load or two or more records to compare");
        // The result column holds formatted text, so it is sorted by its number, not as text.
        ((TableRowSorter<?>) table.getRowSorter()).setComparator(3,
                Comparator.comparingDouble((String result) -> Double.parseDouble(result.replace("%", ""))));
        table.getTableHeader().setFont(new Font(FONT_FAMILY, Font.BOLD, 13));
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setPreferredSize(new Dimension(840, 300));
        root.add(tableScroll, BorderLayout.CENTER);
        // Records behind the current rows, in model order; refresh clears it together with the
        // model.
        List<SavedAssessment> visible = new ArrayList<>();
        JLabel status = label("", new Font(FONT_FAMILY, Font.PLAIN, 12));
        status.setForeground(MUTED);
        // A null date means no bound; both bounds are inclusive, so choosing the same day for from
        // and to keeps that day's records. Identifier matching is a case-insensitive substring
        // test. A storage error shows a dialog and leaves the table empty, because the rows were
        // cleared before reading.
        Runnable refresh = () -> {
            try {
                LocalDate from = fromDatePicker.getDate();
                LocalDate to = toDatePicker.getDate();
                String text = identifierFilter.getText().trim().toLowerCase(Locale.ROOT);
                int roleIndex = roleFilter.getSelectedIndex();
                visible.clear();
                model.setRowCount(0);
                for (SavedAssessment assessment : readAssessments()) {
                    LocalDate date = assessment.assessedAt().toLocalDate();
                    // Combo index 0 is All roles; index n selects Role.values()[n − 1].
                    if (roleIndex > 0 && assessment.role() != Role.values()[roleIndex - 1]) continue;
                    if (!text.isEmpty() && !assessment.identifier().toLowerCase(Locale.ROOT).contains(text)) continue;
                    if (from != null && date.isBefore(from)) continue;
                    if (to != null && date.isAfter(to)) continue;
                    visible.add(assessment);
                    model.addRow(new Object[] {
                            assessment.assessedAt().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                            assessment.identifier(), assessment.role().label,
                            String.format(Locale.ROOT, "%.1f%%", assessment.probability())
                    });
                }
                // Chooses the singular wording for exactly one match.
                status.setText(visible.size() == 1 ? "1 assessment found" : visible.size() + " assessments found");
            } catch (IOException ex) {
                showStorageError("Saved assessments could not be loaded.", ex);
            }
        };
        apply.addActionListener(event -> refresh.run());
        identifierFilter.addActionListener(event -> refresh.run());
        // Resets every filter to its empty state and refreshes, so all readable records show
        // again.
        clear.addActionListener(event -> {
            roleFilter.setSelectedIndex(0);
            identifierFilter.setText("");
            fromDatePicker.setDate(null);
            toDatePicker.setDate(null);
            refresh.run();
        });
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setOpaque(false);
        JButton close = secondaryButton("Close");
        JButton open = primaryButton("Load selected assessment");
        JPanel selectionActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        selectionActions.setOpaque(false);
        JButton compare = secondaryButton("Compare selected");
        // Both stay disabled until the selection listener sees the right number of rows.
        open.setEnabled(false);
        compare.setEnabled(false);
        close.addActionListener(event -> dialog.dispose());
        // Maps the view row to the model row so a sorted table still loads the clicked record; the
        // dialog is disposed before loading, which then opens the result dialog.
        open.addActionListener(event -> {
            int viewRow = table.getSelectedRow();
            if (viewRow < 0) {
                JOptionPane.showMessageDialog(dialog, "Select an assessment first.",
                        "No selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            SavedAssessment selected = visible.get(table.convertRowIndexToModel(viewRow));
            dialog.dispose();
            loadAssessment(selected);
        });
        // Collects every selected row through its model index, in view order, and opens the chart
        // with them.
        compare.addActionListener(event -> {
            int[] viewRows = table.getSelectedRows();
            if (viewRows.length < 2) {
                JOptionPane.showMessageDialog(dialog,
                        "Select at least two assessments to compare.\n\nUse Command-click on macOS or Ctrl-click on Windows/Linux.",
                        "Select multiple assessments", JOptionPane.WARNING_MESSAGE);
                return;
            }
            List<SavedAssessment> selectedRecords = new ArrayList<>();
            for (int viewRow : viewRows) {
                selectedRecords.add(visible.get(table.convertRowIndexToModel(viewRow)));
            }
            showComparison(selectedRecords);
        });
        // A double-click goes through the Load button, so it follows the same checks and
        // enablement as pressing it.
        table.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2 && table.getSelectedRow() >= 0) {
                    open.doClick();
                }
            }
        });
        // Waits for the selection to settle, then enables Load for exactly one row and Compare for
        // two or more, and reports the count in the status line.
        table.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                int selectedCount = table.getSelectedRowCount();
                open.setEnabled(selectedCount == 1);
                compare.setEnabled(selectedCount >= 2);
                status.setText(selectedCount == 0
                        ? (visible.size() == 1 ? "1 assessment found" : visible.size() + " assessments found")
                        : selectedCount + " selected • " + (selectedCount == 1 ? "Load available" : "Compare available"));
            }
        });
        JPanel statusStack = new JPanel();
        statusStack.setOpaque(false);
        statusStack.setLayout(new BoxLayout(statusStack, BoxLayout.Y_AXIS));
        statusStack.add(close);
        statusStack.add(Box.createVerticalStrut(5));
        statusStack.add(status);
        selectionActions.add(compare);
        selectionActions.add(open);
        buttons.add(statusStack, BorderLayout.WEST);
        buttons.add(selectionActions, BorderLayout.EAST);
        root.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        // Enter applies the filters by default.
        dialog.getRootPane().setDefaultButton(apply);
        installEscapeClose(dialog);
        // Filled before packing, so the dialog opens with its rows and status text in place.
        refresh.run();
        packWindowToContent(dialog, this);
        dialog.setVisible(true);
    }

    /**
     * Shows a chart of the chosen records with a combo that switches between stored probability
     * and stored adjusted score; switching only repaints, and no record is recalculated.
     */
    private void showComparison(List<SavedAssessment> records) {
        JDialog dialog = new JDialog(this, "Compare saved assessments", true);
        dialog.getAccessibleContext().setAccessibleDescription("Graph comparison of selected saved assessments");
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBackground(PALE);
        root.setBorder(new EmptyBorder(20, 22, 20, 22));

        JPanel header = whiteCard();
        header.setLayout(new BorderLayout(16, 0));
        JPanel headerText = new JPanel();
        headerText.setOpaque(false);
        headerText.setLayout(new BoxLayout(headerText, BoxLayout.Y_AXIS));
        headerText.add(label("Assessment comparison", TITLE));
        headerText.add(Box.createVerticalStrut(6));
        headerText.add(label(records.size() + " saved assessments selected", BODY));
        header.add(headerText, BorderLayout.WEST);

        JComboBox<String> metricBox = new JComboBox<>(new String[] {
                "Shortlist probability", "Final adjusted score"});
        metricBox.setFont(BODY);
        header.add(metricBox, BorderLayout.EAST);
        root.add(header, BorderLayout.NORTH);

        ComparisonChart chart = new ComparisonChart(records, true);
        JScrollPane chartScroll = new JScrollPane(chart);
        // The visible height grows 70 px per record, held between 300 and 470: two records give
        // 260, raised to 300; five give 470; more records scroll.
        chartScroll.setPreferredSize(new Dimension(870, Math.min(470, Math.max(300, 120 + records.size() * 70))));
        chartScroll.setBorder(new LineBorder(BORDER));
        chartScroll.getVerticalScrollBar().setUnitIncrement(18);
        root.add(chartScroll, BorderLayout.CENTER);
        // Combo index 0 is probability, index 1 the adjusted score.
        metricBox.addActionListener(event -> chart.setProbabilityMetric(metricBox.getSelectedIndex() == 0));

        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        footer.add(html("<b>Decision-support reminder:</b> Compare job-relevant evidence and review the full answers. The highest value must not be treated as an automatic hiring decision.", 680), BorderLayout.CENTER);
        JButton close = secondaryButton("Close");
        close.addActionListener(event -> dialog.dispose());
        footer.add(close, BorderLayout.EAST);
        root.add(footer, BorderLayout.SOUTH);

        dialog.setContentPane(root);
        installEscapeClose(dialog);
        packWindowToContent(dialog, this);
        dialog.setVisible(true);
    }

    /**
     * Paints one horizontal bar per record on a 0 to 100 scale, using its own copy of the records
     * and a flag that picks which stored metric to draw.
     */
    private static final class ComparisonChart extends JPanel {
        private final List<SavedAssessment> records;
        private boolean probabilityMetric;

        ComparisonChart(List<SavedAssessment> records, boolean probabilityMetric) {
            // Copied so later changes to the caller's list do not alter the painted rows.
            this.records = new ArrayList<>(records);
            this.probabilityMetric = probabilityMetric;
            setBackground(Color.WHITE);
            // Preferred height is 90 + 70 px per record but at least 390, so many records overflow
            // the scroll pane and scroll.
            setPreferredSize(new Dimension(850, Math.max(390, 90 + records.size() * 70)));
            setToolTipText(" ");
            getAccessibleContext().setAccessibleName("Assessment comparison graph");
            getAccessibleContext().setAccessibleDescription(
                    "Horizontal bars from zero to one hundred for each selected assessment");
        }

        /**
         * Repaints at once so a combo change shows immediately.
         */
        void setProbabilityMetric(boolean probabilityMetric) {
            this.probabilityMetric = probabilityMetric;
            repaint();
        }

        /**
         * The layout is fixed: labels take the left 280 px, bars run from there to 70 px before
         * the right edge but are at least 100 px wide, and rows are 70 px apart starting 58 px
         * down. Painting uses a copy of the graphics so the hint and fonts do not leak, and
         * disposes it at the end.
         */
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int labelWidth = 245;
            int left = labelWidth + 35;
            int right = 70;
            int top = 58;
            int rowHeight = 70;
            int barHeight = 28;
            // A panel 850 px wide gives 850 − 280 − 70 = 500 px of bar.
            int barWidth = Math.max(100, getWidth() - left - right);

            g.setFont(new Font(FONT_FAMILY, Font.BOLD, 14));
            g.setColor(TEXT);
            g.drawString(probabilityMetric ? "Shortlist probability (0–100%)" : "Final adjusted score (0–100)", left, 28);

            g.setFont(new Font(FONT_FAMILY, Font.PLAIN, 11));
            for (int tick = 0; tick <= 100; tick += 20) {
                // Gridlines every 20 from 0 to 100, scaled across the same width as the bars.
                int x = left + (int) (barWidth * tick / 100.0);
                g.setColor(BORDER);
                g.drawLine(x, top - 10, x, top + records.size() * rowHeight - 25);
                g.setColor(MUTED);
                g.drawString(Integer.toString(tick), x - 6, top - 17);
            }

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            for (int index = 0; index < records.size(); index++) {
                SavedAssessment record = records.get(index);
                int y = top + index * rowHeight;
                double value = probabilityMetric ? record.probability() : record.adjustedScore();
                // Values outside 0..100 are clamped before scaling; 73.1 on a 500 px bar fills
                // round(365.5) = 366 px.
                int filled = (int) Math.round(barWidth * Math.max(0, Math.min(100, value)) / 100.0);

                g.setColor(YELLOW_SOFT);
                g.fillRoundRect(left, y, barWidth, barHeight, 10, 10);
                g.setColor(barColor(value));
                g.fillRoundRect(left, y, filled, barHeight, 10, 10);

                g.setColor(TEXT);
                g.setFont(new Font(FONT_FAMILY, Font.BOLD, 13));
                // Long identifiers are cut so they fit the label column.
                g.drawString(truncate(record.identifier(), 28), 16, y + 13);
                g.setFont(new Font(FONT_FAMILY, Font.PLAIN, 11));
                g.setColor(MUTED);
                // Uses the enum name, such as SE, rather than the long label used elsewhere.
                g.drawString(record.role().name() + "  •  " + record.assessedAt().format(formatter), 16, y + 29);

                g.setFont(new Font(FONT_FAMILY, Font.BOLD, 13));
                g.setColor(TEXT);
                // The value text sits 8 px past the filled end but no further than 34 px short of
                // the bar's right end, so a value of 100 stays inside the track; the percent sign
                // appears only for probability.
                g.drawString(String.format(Locale.ROOT, "%.1f%s", value, probabilityMetric ? "%" : ""),
                        left + Math.min(filled + 8, barWidth - 34), y + 19);
            }
            g.dispose();
        }

        /**
         * Three bands with the same 70 and 55 cut-offs as the result dialog's headline.
         */
        private static Color barColor(double value) {
            return value >= 70 ? new Color(22, 163, 74)
                    : value >= 55 ? new Color(154, 103, 0)
                    : new Color(197, 59, 59);
        }

        /**
         * Keeps at most maxLength characters including the ellipsis: with 28, a 30-character
         * identifier becomes its first 27 characters plus the ellipsis.
         */
        private static String truncate(String text, int maxLength) {
            return text.length() <= maxLength ? text : text.substring(0, maxLength - 1) + "…";
        }
    }

    /**
     * Pairs a read-only text display with a button that opens CalendarPanel in a modal dialog; the
     * chosen date is kept in selectedDate, with null meaning no date, which the saved-assessments
     * filter treats as no bound.
     */
    private static final class DatePickerInput extends JPanel {
        private final JTextField display = new JTextField(10);
        private LocalDate selectedDate;

        DatePickerInput(String accessibleName) {
            super(new BorderLayout(4, 0));
            setOpaque(false);
            // Neither editable nor focusable, so the calendar and setDate are the only ways to
            // change the date.
            display.setEditable(false);
            display.setFocusable(false);
            display.setToolTipText("Select a date from the calendar");
            JButton openCalendar = new JButton("Calendar…");
            openCalendar.setMargin(new Insets(4, 8, 4, 8));
            openCalendar.setToolTipText("Open calendar");
            getAccessibleContext().setAccessibleName(accessibleName);
            openCalendar.getAccessibleContext().setAccessibleName("Choose " + accessibleName.toLowerCase(Locale.ROOT));
            openCalendar.addActionListener(event -> showCalendar());
            add(display, BorderLayout.CENTER);
            add(openCalendar, BorderLayout.EAST);
        }

        LocalDate getDate() { return selectedDate; }

        /**
         * Updates the stored date, the ISO display text and a long-form tooltip together; null
         * clears all three.
         */
        void setDate(LocalDate date) {
            selectedDate = date;
            display.setText(date == null ? "" : date.format(DateTimeFormatter.ISO_LOCAL_DATE));
            display.setToolTipText(date == null ? "No date selected"
                    : date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM uuuu")));
        }

        /**
         * Opens on the month of the current selection, or the current month when there is none.
         * The callback sets the date and closes the dialog for a day, Today or Clear, and Clear
         * passes null.
         */
        private void showCalendar() {
            Window owner = SwingUtilities.getWindowAncestor(this);
            JDialog dialog = new JDialog(owner, "Select date", Dialog.ModalityType.APPLICATION_MODAL);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.setResizable(false);
            YearMonth initial = selectedDate == null ? YearMonth.now() : YearMonth.from(selectedDate);
            CalendarPanel calendar = new CalendarPanel(initial, chosen -> {
                setDate(chosen);
                dialog.dispose();
            });
            dialog.setContentPane(calendar);
            dialog.pack();
            dialog.setLocationRelativeTo(this);
            installEscapeClose(dialog);
            dialog.setVisible(true);
        }
    }

    /**
     * Month grid with previous and next navigation. Each day button, Today and Clear report
     * through the selection consumer; the panel never closes its own window.
     */
    private static final class CalendarPanel extends JPanel {
        private YearMonth month;
        private final JPanel days = new JPanel(new GridLayout(0, 7, 3, 3));
        private final JLabel title = label("", HEADING);
        private final Consumer<LocalDate> selection;

        CalendarPanel(YearMonth month, Consumer<LocalDate> selection) {
            super(new BorderLayout(0, 12));
            this.month = month;
            this.selection = selection;
            setBackground(Color.WHITE);
            setBorder(new EmptyBorder(16, 18, 16, 18));
            JPanel navigation = new JPanel(new BorderLayout());
            navigation.setOpaque(false);
            JButton previous = secondaryButton("‹");
            JButton next = secondaryButton("›");
            previous.setToolTipText("Previous month");
            next.setToolTipText("Next month");
            title.setHorizontalAlignment(SwingConstants.CENTER);
            // Moves the month and rebuilds the grid; navigating does not choose a date.
            previous.addActionListener(event -> { this.month = this.month.minusMonths(1); rebuild(); });
            next.addActionListener(event -> { this.month = this.month.plusMonths(1); rebuild(); });
            navigation.add(previous, BorderLayout.WEST);
            navigation.add(title, BorderLayout.CENTER);
            navigation.add(next, BorderLayout.EAST);
            add(navigation, BorderLayout.NORTH);
            days.setOpaque(false);
            add(days, BorderLayout.CENTER);
            JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            footer.setOpaque(false);
            JButton clear = secondaryButton("Clear");
            JButton today = primaryButton("Today");
            clear.addActionListener(event -> selection.accept(null));
            today.addActionListener(event -> selection.accept(LocalDate.now()));
            footer.add(clear); footer.add(today);
            add(footer, BorderLayout.SOUTH);
            rebuild();
        }

        /**
         * Clears and refills the seven-column grid: a weekday header row, blank cells for days
         * before the 1st, then a button per day. Revalidation is needed because the grid's
         * components were replaced.
         */
        private void rebuild() {
            days.removeAll();
            title.setText(month.format(DateTimeFormatter.ofPattern("MMMM uuuu")));
            String[] names = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
            for (String name : names) {
                JLabel weekday = label(name, new Font(FONT_FAMILY, Font.BOLD, 12));
                weekday.setHorizontalAlignment(SwingConstants.CENTER);
                days.add(weekday);
            }
            // Weeks start on Monday: DayOfWeek values run from 1 for Monday to 7 for Sunday, so a
            // month starting on a Wednesday gets 3 − 1 = 2 blank cells.
            int leading = month.atDay(1).getDayOfWeek().getValue() - 1;
            for (int i = 0; i < leading; i++) days.add(new JLabel());
            LocalDate today = LocalDate.now();
            for (int day = 1; day <= month.lengthOfMonth(); day++) {
                LocalDate date = month.atDay(day);
                JButton button = new JButton(Integer.toString(day));
                button.setPreferredSize(new Dimension(42, 34));
                button.setToolTipText(date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM uuuu")));
                // Highlights today's date; the current selection gets no highlight.
                if (date.equals(today)) {
                    button.setFont(new Font(FONT_FAMILY, Font.BOLD, 13));
                    button.setForeground(TEXT);
                    button.setBackground(YELLOW);
                    button.setOpaque(true);
                }
                // Each listener captures its own date from this iteration.
                button.addActionListener(event -> selection.accept(date));
                days.add(button);
            }
            revalidate();
            repaint();
        }
    }

    /**
     * Rejects records whose answer or flag counts differ from the current form, since indexes
     * would not line up. Otherwise copies every value into the live controls, remembers the id so
     * saving replaces this record, then runs startAssessment and showResults, which recalculates
     * from the restored answers rather than showing the stored scores.
     */
    private void loadAssessment(SavedAssessment record) {
        if (record.answerScores().length != answers.size() || record.flags().length != flagBoxes.length) {
            JOptionPane.showMessageDialog(this,
                    "This saved assessment is incompatible with the current questionnaire.",
                    "Cannot load", JOptionPane.ERROR_MESSAGE);
            return;
        }
        candidateField.setText(record.identifier());
        // Role constants compare by identity, so the combo selects the matching item.
        roleBox.setSelectedItem(record.role());
        for (int i = 0; i < answers.size(); i++) {
            // Score plus 1 restores the combo index, so a stored 3 selects item 4.
            answers.get(i).setSelectedIndex(record.answerScores()[i] + 1);
        }
        essentialBox.setSelectedIndex(record.essentialIndex());
        for (int i = 0; i < flagBoxes.length; i++) flagBoxes[i].setSelected(record.flags()[i]);
        loadedAssessmentId = record.id();
        startAssessment();
        showResults();
    }

    /**
     * Chooses the folder from os.name: Application Support on macOS, APPDATA on Windows (the home
     * folder when APPDATA is unset), otherwise XDG_DATA_HOME or .local/share under the home
     * folder.
     */
    private static Path assessmentDirectory() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home");
        if (os.contains("mac")) {
            return Path.of(home, "Library", "Application Support", "CV Success Assessor", "assessments");
        }
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            return Path.of(appData == null ? home : appData, "CV Success Assessor", "assessments");
        }
        String xdg = System.getenv("XDG_DATA_HOME");
        return Path.of(xdg == null ? Path.of(home, ".local", "share").toString() : xdg,
                "cv-success-assessor", "assessments");
    }

    /**
     * Writes a schema-1 properties file named after the record id, first to a .tmp file in the
     * same folder and then moved over the target, so readers never meet a half-written .assessment
     * file. updatedAt is set on every save; reading ignores it.
     */
    private static void writeAssessment(SavedAssessment record) throws IOException {
        Path directory = assessmentDirectory();
        Files.createDirectories(directory);
        Properties properties = new Properties();
        properties.setProperty("schemaVersion", "1");
        properties.setProperty("id", record.id());
        properties.setProperty("identifier", record.identifier());
        properties.setProperty("role", record.role().name());
        properties.setProperty("assessedAt", record.assessedAt().toString());
        properties.setProperty("updatedAt", LocalDateTime.now().toString());
        properties.setProperty("answers", join(record.answerScores()));
        properties.setProperty("essentialIndex", Integer.toString(record.essentialIndex()));
        properties.setProperty("flags", join(record.flags()));
        properties.setProperty("weightedScore", Double.toString(record.weightedScore()));
        properties.setProperty("adjustedScore", Double.toString(record.adjustedScore()));
        properties.setProperty("probability", Double.toString(record.probability()));
        Path target = directory.resolve(record.id() + ".assessment");
        Path temporary = directory.resolve(record.id() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "Brightlane CV Signal local record");
        }
        try {
            // Tries an atomic replace first; when the file system cannot do that, falls back to an
            // ordinary replacing move.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns an empty list when the folder does not exist. Only .assessment files are read, so
     * leftover .tmp files are skipped, and the result is sorted newest first by assessedAt.
     */
    private static List<SavedAssessment> readAssessments() throws IOException {
        Path directory = assessmentDirectory();
        if (!Files.isDirectory(directory)) return new ArrayList<>();
        List<SavedAssessment> assessments = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".assessment")).toList()) {
                try {
                    assessments.add(readAssessment(file));
                } catch (Exception ignored) {
                    // Invalid records are ignored so that one corrupt file does not prevent others from loading.
                }
            }
        }
        assessments.sort(Comparator.comparing(SavedAssessment::assessedAt).reversed());
        return assessments;
    }

    /**
     * Rejects any schema other than 1. A missing or malformed property makes a parse call or
     * Role.valueOf throw, and readAssessments skips that file.
     */
    private static SavedAssessment readAssessment(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        if (!"1".equals(properties.getProperty("schemaVersion"))) {
            throw new IOException("Unsupported assessment format");
        }
        return new SavedAssessment(
                properties.getProperty("id"),
                properties.getProperty("identifier"),
                Role.valueOf(properties.getProperty("role")),
                LocalDateTime.parse(properties.getProperty("assessedAt")),
                parseInts(properties.getProperty("answers")),
                Integer.parseInt(properties.getProperty("essentialIndex")),
                parseBooleans(properties.getProperty("flags")),
                Double.parseDouble(properties.getProperty("weightedScore")),
                Double.parseDouble(properties.getProperty("adjustedScore")),
                Double.parseDouble(properties.getProperty("probability")));
    }

    /**
     * Rereads the whole folder; called only to recover an existing record's assessedAt when
     * saving.
     */
    private static Optional<SavedAssessment> findAssessment(String id) throws IOException {
        return readAssessments().stream().filter(record -> record.id().equals(id)).findFirst();
    }

    /**
     * Joins with commas, so {3, 0, 4} becomes 3,0,4, the form parseInts reads back.
     */
    private static String join(int[] values) {
        StringJoiner joiner = new StringJoiner(",");
        for (int value : values) joiner.add(Integer.toString(value));
        return joiner.toString();
    }

    /**
     * Writes true and false as text in the form parseBooleans reads back.
     */
    private static String join(boolean[] values) {
        StringJoiner joiner = new StringJoiner(",");
        for (boolean value : values) joiner.add(Boolean.toString(value));
        return joiner.toString();
    }

    /**
     * Inverse of join; any part that is not an integer throws NumberFormatException.
     */
    private static int[] parseInts(String value) {
        return Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    /**
     * Any part other than true, in any letter case, parses as false, so unexpected text becomes an
     * unticked flag.
     */
    private static boolean[] parseBooleans(String value) {
        String[] parts = value.split(",");
        boolean[] result = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++) result[i] = Boolean.parseBoolean(parts[i]);
        return result;
    }

    private void showStorageError(String message, Exception exception) {
        JOptionPane.showMessageDialog(this, message + "\n\n" + exception.getMessage(),
                "Local storage error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Two decimals, so the multiplier 0.9 shows as 0.90 and penalties show with their minus sign.
     */
    private JPanel resultRow(String name, double value) {
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setBorder(new EmptyBorder(7, 0, 3, 0));
        row.add(label(name, BODY), BorderLayout.WEST);
        row.add(label(String.format(Locale.ROOT, "%.2f", value), new Font(FONT_FAMILY, Font.BOLD, 14)), BorderLayout.EAST);
        return row;
    }

    /**
     * Clears every control and the loaded id, so the next save creates a new record, then returns
     * to the setup card.
     */
    private void resetAssessment() {
        candidateField.setText("");
        loadedAssessmentId = null;
        roleBox.setSelectedIndex(0);
        answers.forEach(combo -> combo.setSelectedIndex(0));
        essentialBox.setSelectedIndex(0);
        for (JCheckBox box : flagBoxes) box.setSelected(false);
        showCard("welcome");
    }

    /**
     * Logistic curve scaled to 0..100: at score equal to threshold it returns 50, and the
     * self-test checks that 75 with (67, 8) gives about 73.11.
     */
    static double probability(double score, double threshold, double steepness) {
        return 100.0 / (1.0 + Math.exp(-((score - threshold) / steepness)));
    }

    /**
     * Null, empty and whitespace-only strings are rejected.
     */
    static boolean identifierProvided(String identifier) {
        return identifier != null && !identifier.trim().isEmpty();
    }

    /**
     * Bands are tested from the top, so each threshold is inclusive: exactly 70 is Strong and
     * 69.99 is Competitive.
     */
    static String interpretation(double p) {
        if (p >= 85) return "Very strong shortlist candidate";
        if (p >= 70) return "Strong candidate";
        if (p >= 55) return "Competitive; improvements may be needed";
        if (p >= 40) return "Borderline";
        if (p >= 20) return "Low likelihood";
        return "Major mismatch or insufficient evidence";
    }

    /**
     * Only two cut-offs, 70 and 55, matching the colour bands.
     */
    static String recommendation(double p) {
        if (p >= 70) return "Recommendation: advance to human screening.";
        if (p >= 55) return "Recommendation: recruiter or technical-lead review.";
        return "Review missing evidence and genuine mismatches before deciding.";
    }

    /**
     * The ampersand is replaced first so the entities added for < and > are not escaped again;
     * quotes are left as they are, so the result suits element text rather than attribute values.
     */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * GridBagLayout with default constraints centers its single child, the welcome card.
     */
    private static JPanel centeredPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(PALE);
        panel.setBorder(new EmptyBorder(35, 25, 35, 25));
        return panel;
    }

    /**
     * Packs, then shrinks each axis to the usable screen area less 32 px, never capping below 480
     * by 360; a smaller packed window keeps its size. Packed 1400 wide on a 1280-wide area becomes
     * 1248. A null reference centers the window on screen.
     */
    private static void packWindowToContent(Window window, Component positionReference) {
        window.pack();
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Dimension target = new Dimension(Math.min(window.getWidth(), Math.max(480, bounds.width - 32)),
                Math.min(window.getHeight(), Math.max(360, bounds.height - 32)));
        window.setSize(target);
        window.setLocationRelativeTo(positionReference);
    }

    /**
     * Padding sits inside the line border; callers that need an outer margin wrap this border
     * again.
     */
    private static JPanel whiteCard() {
        JPanel card = new JPanel();
        card.setBackground(Color.WHITE);
        card.setBorder(new CompoundBorder(new LineBorder(BORDER), new EmptyBorder(24, 26, 24, 26)));
        return card;
    }

    private static JLabel label(String text, Font font) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        label.setForeground(TEXT);
        return label;
    }

    private static JLabel fieldLabel(String text) {
        JLabel label = label(text, new Font(FONT_FAMILY, Font.BOLD, 14));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setBorder(new EmptyBorder(0, 0, 7, 0));
        return label;
    }

    /**
     * A fixed CSS body width makes the label wrap at that pixel width instead of growing onto one
     * long line.
     */
    private static JLabel html(String text, int width) {
        JLabel label = new JLabel("<html><body style='width:" + width + "px'>" + text + "</body></html>");
        label.setFont(BODY);
        label.setForeground(TEXT);
        return label;
    }

    private static JButton primaryButton(String text) {
        JButton button = new JButton(text);
        button.setFont(new Font(FONT_FAMILY, Font.BOLD, 14));
        button.setForeground(Color.WHITE);
        button.setBackground(INDIGO);
        button.setOpaque(true);
        button.setFocusPainted(true);
        button.setBorder(new CompoundBorder(new LineBorder(INDIGO), new EmptyBorder(10, 18, 10, 18)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * Starts from the primary button and swaps the colours, keeping its font, padding and cursor.
     */
    private static JButton secondaryButton(String text) {
        JButton button = primaryButton(text);
        button.setForeground(INDIGO);
        button.setBackground(Color.WHITE);
        button.setBorder(new CompoundBorder(new LineBorder(INDIGO), new EmptyBorder(10, 18, 10, 18)));
        return button;
    }

    /**
     * The tip shows as a tooltip on hover and in a dialog on click; it is passed to html without
     * escape, unlike the red-flag help.
     */
    private static JButton tipButton(String tip) {
        JButton tipButton = new JButton("ⓘ  Example tip");
        tipButton.setFont(new Font(FONT_FAMILY, Font.PLAIN, 12));
        tipButton.setForeground(INDIGO);
        tipButton.setBackground(YELLOW_SOFT);
        tipButton.setBorder(new EmptyBorder(2, 0, 2, 0));
        tipButton.setContentAreaFilled(false);
        tipButton.setFocusPainted(false);
        tipButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        tipButton.setToolTipText(tip);
        tipButton.addActionListener(event -> JOptionPane.showMessageDialog(
                tipButton, html(tip, 500), "Example tip", JOptionPane.INFORMATION_MESSAGE));
        return tipButton;
    }

    /**
     * Both the flag name and its tip are escaped before being placed into the HTML dialog.
     */
    private static JButton redFlagTipButton(String flag, String tip) {
        JButton tipButton = new JButton("ⓘ  Help tip");
        tipButton.setFont(new Font(FONT_FAMILY, Font.PLAIN, 12));
        tipButton.setForeground(INDIGO);
        tipButton.setBackground(YELLOW_SOFT);
        tipButton.setBorder(new EmptyBorder(2, 4, 2, 4));
        tipButton.setContentAreaFilled(false);
        tipButton.setFocusPainted(false);
        tipButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        tipButton.setToolTipText("When to use this red flag");
        tipButton.getAccessibleContext().setAccessibleName("Help for red flag: " + flag);
        tipButton.getAccessibleContext().setAccessibleDescription(
                "Explains when to select and not select this red flag");
        tipButton.addActionListener(event -> JOptionPane.showMessageDialog(
                tipButton, html("<b>" + escape(flag) + "</b><br><br>" + escape(tip), 520),
                "Red flag help", JOptionPane.INFORMATION_MESSAGE));
        return tipButton;
    }

    /**
     * Escape disposes the dialog whenever it is the focused window.
     */
    private static void installEscapeClose(JDialog dialog) {
        dialog.getRootPane().registerKeyboardAction(
                event -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Looks for the icon on the classpath and keeps the platform default when it is absent; six
     * scaled copies let the platform pick a size per use.
     */
    private void loadWindowIcon() {
        URL iconUrl = SoftwareCvAssessorDesktop.class.getResource("/app-icon.png");
        if (iconUrl == null) return;
        Image base = new ImageIcon(iconUrl).getImage();
        List<Image> icons = new ArrayList<>();
        for (int size : new int[] {16, 32, 48, 64, 128, 256}) {
            icons.add(base.getScaledInstance(size, size, Image.SCALE_SMOOTH));
        }
        setIconImages(icons);
    }

    /**
     * Sets fonts and selection colours through UIManager before the frame is created, so
     * components built afterwards pick them up.
     */
    private static void configureUiDefaults() {
        UIManager.put("ToolTip.font", new Font(FONT_FAMILY, Font.PLAIN, 13));
        UIManager.put("OptionPane.messageFont", BODY);
        UIManager.put("OptionPane.buttonFont", BODY);
        UIManager.put("Table.showHorizontalLines", Boolean.TRUE);
        UIManager.put("Table.gridColor", BORDER);
        UIManager.put("Table.selectionBackground", YELLOW);
        UIManager.put("Table.selectionForeground", TEXT);
        UIManager.put("List.selectionBackground", YELLOW);
        UIManager.put("List.selectionForeground", TEXT);
        UIManager.put("ComboBox.selectionBackground", YELLOW);
        UIManager.put("ComboBox.selectionForeground", TEXT);
        UIManager.put("TextField.selectionBackground", YELLOW);
        UIManager.put("TextField.selectionForeground", TEXT);
        UIManager.put("ProgressBar.selectionForeground", TEXT);
        UIManager.put("ProgressBar.selectionBackground", TEXT);
        UIManager.put("Component.focusWidth", 2);
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
    }

    /**
     * Picks a family by os.name substring; Java substitutes a default font if the named family is
     * not installed.
     */
    private static String resolveFontFamily() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) return "Helvetica Neue";
        if (os.contains("win")) return "Segoe UI";
        return "Noto Sans";
    }

    /**
     * With --self-test the checks run without building any window and then return; otherwise the
     * UI starts on the event dispatch thread.
     */
    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("--self-test")) {
            if (!PRODUCT_NAME.equals("Brightlane CV Signal")
                    || !LICENCE_SETUP_URL.startsWith("https://brightlane.example/")) {
                throw new AssertionError("Product identity or licence setup URL mismatch");
            }
            // (75 − 67) ÷ 8 = 1, and 100 ÷ (1 + e^−1) ≈ 73.1059.
            double p = probability(75, 67, 8);
            if (Math.abs(p - 73.1059) > 0.01) throw new AssertionError(p);
            if (QUESTIONS.length != EXAMPLE_TIPS.length) throw new AssertionError("Tip category count mismatch");
            int totalTips = 0;
            for (int category = 0; category < QUESTIONS.length; category++) {
                if (QUESTIONS[category].length != EXAMPLE_TIPS[category].length) {
                    throw new AssertionError("Tip count mismatch in " + CATEGORY_NAMES[category]);
                }
                for (String tip : EXAMPLE_TIPS[category]) {
                    if (tip == null || tip.isBlank()) throw new AssertionError("Blank example tip");
                    totalTips++;
                }
            }
            // 48 is the statement total, 5 + 7 + 7 + 5 + 5 + 6 + 5 + 8.
            if (totalTips != 48) throw new AssertionError("Expected 48 tips, found " + totalTips);
            // Catches a flag added without its tip or its penalty.
            if (RED_FLAGS.length != RED_FLAG_TIPS.length || RED_FLAGS.length != PENALTIES.length) {
                throw new AssertionError("Red flag help structure mismatch");
            }
            for (String tip : RED_FLAG_TIPS) {
                if (tip == null || tip.isBlank()) throw new AssertionError("Blank red flag tip");
            }
            String disclaimer = disclaimerHtml();
            for (String required : new String[] {
                    "Mathematical model", "S<sub>final</sub>", "Limitation of liability",
                    "carefully studied", "Close and do not use"
            }) {
                // Case-insensitive, so heading capitalisation in the disclaimer does not matter.
                if (!disclaimer.toLowerCase(Locale.ROOT).contains(required.toLowerCase(Locale.ROOT))) {
                    throw new AssertionError("Disclaimer content missing: " + required);
                }
            }
            // Covers null, whitespace-only and an ordinary reference.
            if (identifierProvided(null) || identifierProvided("   ") || !identifierProvided("APPL-1042")) {
                throw new AssertionError("Identifier validation failed");
            }
            try {
                // assessmentDirectory reads user.home and os.name on every call. Redirecting both
                // to a temporary folder and "Mac OS X", whose folder reads no environment
                // variable, sends the round trip into the temporary tree on every system.
                String previousHome = System.getProperty("user.home");
                String previousOs = System.getProperty("os.name");
                Path temporary = Files.createTempDirectory("cv-assessor-test-");
                try {
                    System.setProperty("user.home", temporary.toString());
                    System.setProperty("os.name", "Mac OS X");
                    // One score per statement, with the second flag set, so both arrays are
                    // checked through the comma-joined format.
                    int[] scores = new int[48];
                    Arrays.fill(scores, 3);
                    boolean[] testFlags = new boolean[RED_FLAGS.length];
                    testFlags[1] = true;
                    SavedAssessment record = new SavedAssessment(
                            "self-test", "TEST-001", Role.SE, LocalDateTime.of(2026, 8, 1, 10, 30),
                            scores, 0, testFlags, 75.0, 70.0, 59.3);
                    writeAssessment(record);
                    List<SavedAssessment> loaded = readAssessments();
                    if (loaded.size() != 1
                            || !loaded.get(0).identifier().equals("TEST-001")
                            || loaded.get(0).answerScores()[47] != 3
                            || !loaded.get(0).flags()[1]) {
                        throw new AssertionError("Persistence round-trip failed");
                    }
                } finally {
                    // Restored even when the round trip fails, before the temporary tree is
                    // removed.
                    System.setProperty("user.home", previousHome);
                    System.setProperty("os.name", previousOs);
                    try (Stream<Path> files = Files.walk(temporary)) {
                        // Reverse path order deletes files before their folders; deletion errors
                        // are ignored.
                        files.sorted(Comparator.reverseOrder())
                                .forEach(path -> { try { Files.deleteIfExists(path); } catch (IOException ignored) {} });
                    }
                }
            } catch (IOException ex) {
                throw new AssertionError("Persistence self-test failed", ex);
            }
            System.out.println("Self-test passed: product=" + PRODUCT_NAME
                    + ", probability=" + p + ", exampleTips=" + totalTips
                    + ", redFlagTips=" + RED_FLAG_TIPS.length
                    + ", disclaimer=" + DISCLAIMER_VERSION
                    + ", identifier=required, persistence=round-trip");
            return;
        }
        // All Swing work, including the licence and disclaimer dialogs, runs on the event dispatch
        // thread.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
                // Falls back to the default look and feel.
            }
            // Runs after the look and feel is set and before the frame is built.
            configureUiDefaults();
            SoftwareCvAssessorDesktop application = new SoftwareCvAssessorDesktop();
            // Shown first so the modal licence and disclaimer dialogs have a visible owner.
            application.setVisible(true);
            // The disclaimer runs only with an active licence and a frame the licence dialog has
            // not disposed; a still-open frame without a licence is disposed instead.
            if (application.enforceLicenseAtStartup() && application.isDisplayable()) {
                application.showRequiredDisclaimerIfNeeded();
            } else if (application.isDisplayable()) {
                application.dispose();
            }
        });
    }
}
