/*
 * Drives the assessor window end to end through the Gui helper: it types an identifier, picks a
 * role, scores all 48 statements, walks the eight sections to the last page and reads back the
 * result dialog's text. Saved records are written through the program's private writer by
 * reflection, then listed, filtered, loaded, updated and compared in the saved-assessments window.
 * Component lookups depend on build order, so list indexes pick specific boxes. Each test starts
 * from a fresh frame and an emptied application data directory, so no record or licence carries
 * over between tests.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssessmentJobsTest {
    /**
     * Folder where saved records land; savedFiles lists it directly, so it must hold only the
     * files a test wrote.
     */
    private static final Path RECORDS = LicenseService.applicationDataDirectory().resolve("assessments");
    /**
     * Expected chart colours as 24-bit RGB, compared with the alpha-stripped pixels that colours
     * reads.
     */
    private static final int GREEN = 0x16a34a, AMBER = 0x9a6700, RED = 0xc53b3b;
    /**
     * Red-flag pattern written by record; the load test expects these same six check boxes ticked
     * after loading.
     */
    private static final boolean[] FLAGS = {false, true, false, false, true, false};

    private SoftwareCvAssessorDesktop frame;

    /**
     * Closing every window before deleting the data directory keeps a dialog left by a failed test
     * out of the new frame's lookups.
     */
    @BeforeEach
    void open() throws IOException {
        Gui.closeAll();
        Gui.delete(LicenseService.applicationDataDirectory());
        frame = Gui.open();
    }

    @AfterEach
    void close() { Gui.closeAll(); }

    /** The role box, the 48 answers and the essential-requirement box, in the order they are built. */
    @SuppressWarnings("unchecked")
    private List<JComboBox<?>> combos() { return Gui.edt(() -> (List<JComboBox<?>>) (List<?>) Gui.all(frame, JComboBox.class)); }

    /**
     * Skips the role box at 0 and stops before the essential box at 49, leaving the 48 statement
     * answers.
     */
    private List<JComboBox<?>> answers() { return combos().subList(1, 49); }

    private List<JCheckBox> flags() { return Gui.edt(() -> Gui.all(frame, JCheckBox.class)); }

    /**
     * Fills the first text field and the role box on the event thread in one step, then clicks
     * Start as a separate queued click, so a refusal dialog cannot block the test thread.
     */
    private void start(String identifier, SoftwareCvAssessorDesktop.Role role) {
        Gui.run(() -> {
            Gui.all(frame, JTextField.class).get(0).setText(identifier);
            combos().get(0).setSelectedItem(role);
        });
        Gui.click(frame, "Start assessment");
    }

    /**
     * Index 0 is the unanswered choice, so each score sits one place higher: scoreAll(3) selects
     * index 4 in every answer box.
     */
    private void scoreAll(int score) { Gui.run(() -> answers().forEach(box -> box.setSelectedIndex(score + 1))); }

    /**
     * Seven Next clicks move from section 1 to section 8, and Continue opens the last page; each
     * Next only advances when the current section is fully scored.
     */
    private void toReview() {
        for (int i = 0; i < 7; i++) Gui.click(frame, "Next category");
        Gui.click(frame, "Continue");
    }

    /**
     * Runs a whole assessment with one score for every answer, then sets the essential box by
     * index and ticks the given red-flag boxes by position before calculating. The result dialog
     * is found by title, polling until it shows.
     */
    private Window result(String identifier, SoftwareCvAssessorDesktop.Role role, int score, int essential, int... flags) {
        start(identifier, role);
        scoreAll(score);
        toReview();
        Gui.run(() -> {
            combos().get(49).setSelectedIndex(essential);
            for (int flag : flags) flags().get(flag).setSelected(true);
        });
        Gui.click(frame, "Calculate result");
        return Gui.window("Assessment result");
    }

    /** Saves a record through the program's own writer. */
    private static Path record(String id, String identifier, String role, LocalDateTime at, int answers,
                               double adjusted, double probability) throws Exception {
        // writeAssessment is private and static, so it is reached by reflection and invoked with a
        // null target. The answers cycle 0 to 4, the essential index is 2, and FLAGS is passed as
        // a copy so the shared array stays as declared for later assertions.
        Method write = SoftwareCvAssessorDesktop.class.getDeclaredMethod("writeAssessment", SoftwareCvAssessorDesktop.SavedAssessment.class);
        write.setAccessible(true);
        write.invoke(null, new SoftwareCvAssessorDesktop.SavedAssessment(id, identifier, SoftwareCvAssessorDesktop.Role.valueOf(role),
                at, IntStream.range(0, answers).map(i -> i % 5).toArray(), 2, FLAGS.clone(), 70, adjusted, probability));
        // The test relies on the writer naming each file after the record id with the .assessment
        // suffix.
        return RECORDS.resolve(id + ".assessment");
    }

    private static List<Path> savedFiles() throws IOException {
        // Files.list holds an open directory stream, so it is closed by try-with-resources after
        // collecting.
        try (Stream<Path> files = Files.list(RECORDS)) { return files.toList(); }
    }

    private Window savedAssessments() {
        Gui.click(frame, "Saved assessments");
        return Gui.window("Saved assessments");
    }

    private void loadFirstRecord() {
        Window saved = savedAssessments();
        // Row 0 is the newest record, since the list opens newest first.
        Gui.run(() -> table(saved).setRowSelectionInterval(0, 0));
        Gui.click(saved, "Load selected assessment");
    }

    private static JTable table(Window saved) { return Gui.first(saved, JTable.class); }

    private static List<Object> rows(Window saved) {
        JTable table = table(saved);
        // Reads column 1, the identifier column as the expected values show, in the table's
        // current view order, so sorting and filtering show up in the result.
        return Gui.edt(() -> IntStream.range(0, table.getRowCount()).mapToObj(row -> table.getValueAt(row, 1)).toList());
    }

    /**
     * Filters only take effect on Apply, so the field changes run first and the click follows as
     * its own queued event.
     */
    private static void apply(Window saved, Runnable filter) {
        Gui.run(filter);
        Gui.click(saved, "Apply filters");
    }

    /** Opens the from (0) or to (1) calendar and presses the given buttons in it. */
    private static void pickDate(Window saved, int picker, String... presses) {
        Gui.click(Gui.button(saved, "Calendar…", picker));
        Window calendar = Gui.window("Select date");
        for (String press : presses) Gui.click(calendar, press);
    }

    /** Paints the chart and reads each of the first three bars near its start: bars begin at x 280, rows every 70 from y 58. */
    private static int[] colours(Window compare) {
        // The chart is found by its class's simple name and painted into an off-screen RGB image,
        // so the check does not depend on the window being drawn on screen. Masking with 0xffffff
        // drops the alpha byte. Row 2, for example, is sampled at x 290, y 72 + 140 = 212, ten
        // pixels into the bar.
        return Gui.edt(() -> {
            JComponent chart = Gui.all(compare, JComponent.class).stream()
                    .filter(c -> c.getClass().getSimpleName().equals("ComparisonChart")).findFirst().orElseThrow();
            BufferedImage image = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            chart.paint(graphics);
            graphics.dispose();
            return IntStream.range(0, 3).map(row -> image.getRGB(290, 72 + 70 * row) & 0xffffff).toArray();
        });
    }

    /**
     * An empty identifier is refused with a dialog and the setup screen stays. Once started, the
     * first section's weight label reads 10% and the seventh reads 2%.
     */
    @Test
    void startNeedsIdentifierThenShowsRoleWeights() {
        Gui.click(frame, "Start assessment");
        Gui.click(Gui.window("Assessment identifier required"), "OK");
        assertTrue(Gui.text(frame).contains("Review one CV consistently"));
        start("APPL-1042", SoftwareCvAssessorDesktop.Role.SSE);
        assertTrue(Gui.text(frame).contains("Section 1 of 8 • Role alignment"));
        List<String> weights = Gui.edt(() -> Gui.all(frame, JLabel.class).stream()
                .map(JLabel::getText).filter(t -> t.startsWith("Weight:")).toList());
        assertEquals("Weight: 10%", weights.get(0));
        assertEquals("Weight: 2%", weights.get(6));
    }

    /**
     * Resetting one answer to index 0 leaves it unscored, so Next is refused; setting it to index
     * 3 (score 2) lets the section advance. Going back to setup and starting again keeps the
     * answers, which is why toReview succeeds without rescoring. The trailing newline matches the
     * page title label exactly rather than a longer text containing it.
     */
    @Test
    void sectionsMoveOnlyWhenEveryStatementIsScored() {
        start("APPL-2", SoftwareCvAssessorDesktop.Role.SE);
        scoreAll(2);
        Gui.run(() -> answers().get(4).setSelectedIndex(0));
        Gui.click(frame, "Next category");
        Gui.click(Gui.window("Complete this section"), "OK");
        assertTrue(Gui.text(frame).contains("Section 1 of 8"));
        Gui.run(() -> answers().get(4).setSelectedIndex(3));
        Gui.click(frame, "Next category");
        assertTrue(Gui.text(frame).contains("Section 2 of 8"));
        Gui.click(frame, "Previous");
        assertTrue(Gui.text(frame).contains("Section 1 of 8"));
        Gui.click(frame, "Back to setup");
        assertTrue(Gui.text(frame).contains("Review one CV consistently"));
        Gui.click(frame, "Start assessment");
        toReview();
        assertTrue(Gui.text(frame).contains("Final review\n"));
    }

    /**
     * Each tip button opens a dialog whose text must contain the first entry of the program's own
     * tip table, so the test follows any change to the wording.
     */
    @Test
    void tipButtonsShowTheirTips() {
        start("APPL-3", SoftwareCvAssessorDesktop.Role.INTERN);
        Gui.click(frame, "ⓘ  Example tip");
        Window tip = Gui.window("Example tip");
        assertTrue(Gui.text(tip).contains(SoftwareCvAssessorDesktop.EXAMPLE_TIPS[0][0]));
        Gui.click(tip, "OK");
        scoreAll(1);
        toReview();
        Gui.click(frame, "ⓘ  Help tip");
        assertTrue(Gui.text(Gui.window("Red flag help")).contains(SoftwareCvAssessorDesktop.RED_FLAG_TIPS[0]));
    }

    /**
     * Every answer at 3, essential index 1 and the first red flag give 75.00 weighted; 75 × 0.90 =
     * 67.5, and less the 2-point penalty that is 65.50. The 45.3% probability lies between the 40
     * and 55 edges that bandsChangeAtTheirEdges pins for Borderline. In dot-all mode, the regex
     * needs each category heading with two spaces and its weight in parentheses, followed on the
     * next line by 75.0%.
     */
    @Test
    void workedCaseGivesTheDocumentedResult() {
        String result = Gui.text(result("APPL-4", SoftwareCvAssessorDesktop.Role.SE, 3, 1, 0));
        for (String category : SoftwareCvAssessorDesktop.CATEGORY_NAMES) {
            assertTrue(result.matches("(?s).*\n" + category + "  \\(\\d+%\\)\n75\\.0%\n.*"), category);
        }
        for (String row : new String[] {"Weighted CV score\n75.00", "Essential requirement factor\n0.90",
                "Red-flag penalties\n-2.00", "Final adjusted score\n65.50", "45.3%", "<b>Borderline</b>"}) {
            assertTrue(result.contains(row), row);
        }
    }

    /**
     * Saving twice from one result dialog must overwrite the same file, not add a second one. The
     * stored properties are read back raw; probability is only checked by its prefix because more
     * decimals follow.
     */
    @Test
    void saveLocallyKeepsOneFileForOneResult() throws IOException {
        Window result = result("APPL-5", SoftwareCvAssessorDesktop.Role.SE, 3, 1, 0);
        for (int i = 0; i < 2; i++) {
            Gui.click(result, "Save locally");
            Gui.click(Gui.window("Saved"), "OK");
        }
        List<Path> files = savedFiles();
        assertEquals(1, files.size());
        Properties saved = Gui.load(files.get(0));
        assertEquals("APPL-5", saved.getProperty("identifier"));
        assertEquals("SE", saved.getProperty("role"));
        assertEquals(String.join(",", Collections.nCopies(48, "3")), saved.getProperty("answers"));
        assertEquals("1", saved.getProperty("essentialIndex"));
        assertEquals("true,false,false,false,false,false", saved.getProperty("flags"));
        assertEquals("65.5", saved.getProperty("adjustedScore"));
        assertEquals("75.0", saved.getProperty("weightedScore"));
        assertTrue(saved.getProperty("probability").startsWith("45.3"));
    }

    /**
     * Records sit on the 15th of two months back, the 15th of last month and just after midnight
     * today, so each falls inside the later date ranges whatever the month length. Record d is
     * newer than c, so its absence from the top row shows that a schemaVersion other than 1 is
     * skipped. File e, lacking most fields, is skipped too.
     */
    @Test
    void savedListIsNewestFirstFilteredAndSortedByResult() throws Exception {
        LocalDate today = LocalDate.now();
        record("a", "APPL-OLD", "INTERN", today.minusMonths(2).withDayOfMonth(15).atTime(9, 0), 48, 40, 9.5);
        record("b", "APPL-MID", "SE", today.minusMonths(1).withDayOfMonth(15).atTime(9, 0), 48, 50, 60.5);
        record("c", "APPL-NEW", "SSE", today.atTime(0, 1), 48, 60, 88.2);
        Path otherSchema = record("d", "APPL-V2", "SE", today.atTime(0, 2), 48, 1, 1);
        Files.writeString(otherSchema, Files.readString(otherSchema).replace("schemaVersion=1", "schemaVersion=2"));
        Files.writeString(RECORDS.resolve("e.assessment"), "schemaVersion=1\nrole=NONE\n");
        Window saved = savedAssessments();
        assertEquals(List.of("APPL-NEW", "APPL-MID", "APPL-OLD"), rows(saved));
        JComboBox<?> role = Gui.first(saved, JComboBox.class);
        JTextField identifier = Gui.first(saved, JTextField.class);
        // Role index 2 keeps only the SE record, and the lowercase identifier filter new still
        // matches APPL-NEW.
        apply(saved, () -> role.setSelectedIndex(2));
        assertEquals(List.of("APPL-MID"), rows(saved));
        apply(saved, () -> { role.setSelectedIndex(0); identifier.setText("new"); });
        assertEquals(List.of("APPL-NEW"), rows(saved));
        Gui.click(saved, "Clear");
        assertEquals(3, rows(saved).size());
        // The start date goes one month back, day 1. The end date goes back twice and forward
        // once, so also one month back, day 28. That range holds only APPL-MID, provided each
        // calendar first shows the current month.
        pickDate(saved, 0, "‹", "1");
        pickDate(saved, 1, "‹", "‹", "›", "28");
        apply(saved, () -> {});
        assertEquals(List.of("APPL-MID"), rows(saved));
        // Moving the end date to today takes in APPL-NEW. Clearing the start date afterwards
        // brings APPL-OLD back.
        pickDate(saved, 1, "Today");
        apply(saved, () -> {});
        assertEquals(List.of("APPL-NEW", "APPL-MID"), rows(saved));
        pickDate(saved, 0, "Clear");
        apply(saved, () -> {});
        assertEquals(3, rows(saved).size());
        // A first toggle sorts column 3 ascending. OLD, MID, NEW is the order of their
        // probabilities 9.5, 60.5 and 88.2, and also of their adjusted scores 40, 50 and 60.
        Gui.run(() -> table(saved).getRowSorter().toggleSortOrder(3));
        assertEquals(List.of("APPL-OLD", "APPL-MID", "APPL-NEW"), rows(saved));
    }

    /**
     * The record's answers 0 to 4 must come back as box indexes 1 to 5, with the essential box at
     * index 2 and the check boxes as in FLAGS. Updating must rewrite r7.assessment in place,
     * keeping its id and the time it was first assessed rather than the time of the update.
     */
    @Test
    void loadRefillsTheFormAndUpdatesTheSameRecord() throws Exception {
        record("r7", "APPL-LOAD", "SSE", LocalDateTime.of(2026, 3, 2, 9, 15), 48, 50, 60);
        loadFirstRecord();
        Window result = Gui.window("Assessment result");
        Gui.run(() -> {
            assertEquals("APPL-LOAD", Gui.all(frame, JTextField.class).get(0).getText());
            assertEquals(SoftwareCvAssessorDesktop.Role.SSE, combos().get(0).getSelectedItem());
            assertArrayEquals(IntStream.range(0, 48).map(i -> i % 5 + 1).toArray(),
                    answers().stream().mapToInt(JComboBox::getSelectedIndex).toArray());
            assertEquals(2, combos().get(49).getSelectedIndex());
            assertEquals(Arrays.toString(FLAGS), flags().stream().map(JCheckBox::isSelected).toList().toString());
        });
        Gui.click(result, "Update saved assessment");
        Gui.click(Gui.window("Saved"), "OK");
        assertEquals(List.of(RECORDS.resolve("r7.assessment")), savedFiles());
        Properties updated = Gui.load(savedFiles().get(0));
        assertEquals("r7", updated.getProperty("id"));
        assertEquals("2026-03-02T09:15", updated.getProperty("assessedAt"));
    }

    /**
     * With one row selected, Compare stays disabled. The three records list newest first, so the
     * chart rows are high, mid, low. By probability, 88.2, 60.5 and 30.1 draw green, amber and
     * red. By final adjusted score, 20, 50 and 80 draw red, red and green.
     */
    @Test
    void compareDrawsBarsInTheResultBands() throws Exception {
        record("low", "APPL-30", "SE", LocalDateTime.of(2026, 1, 1, 9, 0), 48, 80, 30.1);
        record("mid", "APPL-60", "SE", LocalDateTime.of(2026, 1, 2, 9, 0), 48, 50, 60.5);
        record("high", "APPL-88", "SE", LocalDateTime.of(2026, 1, 3, 9, 0), 48, 20, 88.2);
        Window saved = savedAssessments();
        Gui.run(() -> table(saved).setRowSelectionInterval(0, 0));
        assertFalse(Gui.edt(() -> Gui.button(saved, "Compare selected", 0).isEnabled()));
        assertTrue(Gui.text(saved).contains("1 selected • Load available"));
        Gui.run(() -> table(saved).selectAll());
        Gui.click(saved, "Compare selected");
        Window compare = Gui.window("Compare saved assessments");
        assertArrayEquals(new int[] {GREEN, AMBER, RED}, colours(compare));
        Gui.run(() -> Gui.first(compare, JComboBox.class).setSelectedItem("Final adjusted score"));
        assertArrayEquals(new int[] {RED, RED, GREEN}, colours(compare));
    }

    /**
     * After a result with every answer at 4, essential index 3 and flags 0 and 5, Start new
     * assessment must empty the identifier, put all 50 combo boxes back to index 0, untick every
     * check box and return to setup.
     */
    @Test
    void startNewAssessmentClearsTheForm() {
        Gui.click(result("APPL-9", SoftwareCvAssessorDesktop.Role.SSE, 4, 3, 0, 5), "Start new assessment");
        Gui.run(() -> {
            assertEquals("", Gui.all(frame, JTextField.class).get(0).getText());
            assertTrue(combos().stream().allMatch(box -> box.getSelectedIndex() == 0));
            assertTrue(flags().stream().noneMatch(JCheckBox::isSelected));
        });
        assertTrue(Gui.text(frame).contains("Review one CV consistently"));
    }

    /**
     * Equal first and second arguments give a 50% probability. Each edge belongs to the higher
     * band: Math.nextDown gives the largest double below the edge, and that value must fall in the
     * next band down. The edges 70 and 55 split the three recommendations the same way.
     */
    @Test
    void bandsChangeAtTheirEdges() {
        assertEquals(50.0, SoftwareCvAssessorDesktop.probability(67, 67, 8), 1e-9);
        double[] edges = {85, 70, 55, 40, 20};
        String[] bands = {"Very strong shortlist candidate", "Strong candidate", "Competitive; improvements may be needed",
                "Borderline", "Low likelihood", "Major mismatch or insufficient evidence"};
        for (int i = 0; i < edges.length; i++) {
            assertEquals(bands[i], SoftwareCvAssessorDesktop.interpretation(edges[i]));
            assertEquals(bands[i + 1], SoftwareCvAssessorDesktop.interpretation(Math.nextDown(edges[i])));
        }
        assertEquals("Recommendation: advance to human screening.", SoftwareCvAssessorDesktop.recommendation(70));
        assertEquals("Recommendation: recruiter or technical-lead review.", SoftwareCvAssessorDesktop.recommendation(Math.nextDown(70)));
        assertEquals("Recommendation: recruiter or technical-lead review.", SoftwareCvAssessorDesktop.recommendation(55));
        assertEquals("Review missing evidence and genuine mismatches before deciding.",
                SoftwareCvAssessorDesktop.recommendation(Math.nextDown(55)));
    }

    /**
     * Every answer at 1, essential index 0 and all six flags give penalties of 35, which would
     * take the score below zero; the shown final score must stop at 0.00.
     */
    @Test
    void finalScoreIsClampedAtZero() {
        String result = Gui.text(result("APPL-0", SoftwareCvAssessorDesktop.Role.INTERN, 1, 0, 0, 1, 2, 3, 4, 5));
        assertTrue(result.contains("Red-flag penalties\n-35.00"));
        assertTrue(result.contains("Final adjusted score\n0.00"));
    }

    /**
     * A record with 47 answers is still listed, but loading it must be refused with a Cannot load
     * dialog that calls it incompatible.
     */
    @Test
    void recordWithOtherAnswerCountIsRefusedOnLoad() throws Exception {
        record("short", "APPL-47", "SE", LocalDateTime.of(2026, 2, 1, 9, 0), 47, 50, 50);
        loadFirstRecord();
        assertTrue(Gui.text(Gui.window("Cannot load")).contains("incompatible"));
    }
}
