/*
 * Checks the licence flow: starting without a licence, the status dialog, refused imports,
 * exporting a request, the setup link, the one-time disclaimer and a self-test run in a separate
 * JVM. Refused licences are built here: a header without payload, and a well-formed payload signed
 * with a freshly generated Ed25519 key. Some tests call LicenseService directly to check the
 * installed-licence status and to confirm that a failed import leaves an installed file untouched.
 * The application data directory is emptied before and after each test.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceJobsTest {
    /**
     * Header fields only, with no payload or signature; it is also the prefix of the
     * foreign-signed licence.
     */
    private static final String DAMAGED = "formatVersion=1\nalgorithm=Ed25519\n";
    /**
     * Expected text of the setup link, shown in the fallback dialog when no browser opens.
     */
    private static final String SETUP_URL = "https://brightlane.example/products/brightlane-cv-signal#licence-setup";

    /**
     * Holds the files offered to the import and export choosers, and serves as the self-test's
     * data folder.
     */
    @TempDir Path dir;

    /**
     * Running before and after keeps a licence installed by one test out of the next.
     */
    @BeforeEach @AfterEach
    void clean() throws IOException {
        Gui.closeAll();
        Gui.delete(LicenseService.applicationDataDirectory());
    }

    /** A well-formed licence for this product, signed with a key the test made: it must be refused. */
    private static String foreignSigned() throws Exception {
        // Uses the product id and the program's real key id with a wide validity window, so the
        // signature is the only part that can fail. The key pair is dropped after signing.
        byte[] payload = ("schemaVersion=1\nlicenseId=T-1\nlicenseType=TRIAL\nlicensedTo=Test\nproductId=DEV-CVSA\n"
                + "keyId=" + LicenseService.PUBLIC_KEY_ID + "\nvalidFrom=2020-01-01T00:00:00Z\nvalidUntil=2099-01-01T00:00:00Z\n")
                .getBytes(UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        signer.update(payload);
        // Payload and signature are both encoded with URL-safe Base64.
        Base64.Encoder base64 = Base64.getUrlEncoder();
        return DAMAGED + "payload=" + base64.encodeToString(payload) + "\nsignature=" + base64.encodeToString(signer.sign()) + "\n";
    }

    private Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    /**
     * Opened from the menu, then found by its title.
     */
    private static Window licenceStatus(SoftwareCvAssessorDesktop frame) {
        Gui.menu(frame, "Licence status and activation");
        return Gui.window("Licence status");
    }

    /**
     * With no installed licence, main shows the activation dialog over a frame marked as needing a
     * licence; Close application must dispose both.
     */
    @Test
    void startWithoutLicenceStopsAtActivationAndCloses() {
        SoftwareCvAssessorDesktop.main(new String[0]);
        Window dialog = Gui.window("Activate Brightlane CV Signal");
        Window frame = Gui.window("Brightlane CV Signal");
        assertTrue(Gui.text(dialog).contains("No licence has been imported."));
        assertTrue(Gui.text(frame).contains("Licence required\n"));
        Gui.click(dialog, "Close application");
        assertFalse(Gui.displayable(dialog));
        assertFalse(Gui.displayable(frame));
    }

    /**
     * Closing the status dialog must leave the main frame displayable.
     */
    @Test
    void licenceStatusDialogClosesAlone() {
        SoftwareCvAssessorDesktop frame = Gui.open();
        Window dialog = licenceStatus(frame);
        assertTrue(Gui.text(dialog).contains("Licence unavailable"));
        Gui.click(dialog, "Close");
        assertFalse(Gui.displayable(dialog));
        assertTrue(Gui.displayable(frame));
    }

    /**
     * Each file is chosen through the real import chooser and must produce an error dialog with
     * the given text. Afterwards neither a licence nor an active.tmp beside its path may exist, so
     * a refused import leaves nothing half written.
     */
    @Test
    void importRefusesDamagedAndForeignSignedLicences() throws Exception {
        Window dialog = licenceStatus(Gui.open());
        String[][] cases = {
                {write("damaged.dvmlicence", DAMAGED).toString(), "Missing required field: payload"},
                {write("foreign.dvmlicence", foreignSigned()).toString(), "The licence signature is invalid. "}};
        for (String[] attempt : cases) {
            Gui.click(dialog, "Import licence");
            Gui.choose("Import Brightlane licence", Path.of(attempt[0]).toFile());
            Window error = Gui.window("Licence could not be imported");
            assertTrue(Gui.text(error).contains(attempt[1]), attempt[1]);
            Gui.click(error, "OK");
        }
        Path installed = LicenseService.installedLicensePath();
        assertFalse(Files.exists(installed));
        assertFalse(Files.exists(installed.resolveSibling("active.tmp")));
    }

    /**
     * The chosen name has no extension, yet the request is expected at request.dvmrequest, so the
     * extension is added. The platform check expects a Linux host, and the binding must be sha256:
     * followed by 64 lowercase hex digits.
     */
    @Test
    void exportRequestWritesInstallationBinding() throws IOException {
        Gui.menu(Gui.open(), "Export commercial licence request");
        Gui.choose("Save commercial licence request", dir.resolve("request").toFile());
        Window done = Gui.window("Licence request created");
        Path file = dir.resolve("request.dvmrequest");
        assertTrue(Gui.text(done).contains(file.toString()));
        Properties request = Gui.load(file);
        assertEquals("DEV-CVSA", request.getProperty("productId"));
        assertEquals("LINUX", request.getProperty("platform"));
        assertTrue(request.getProperty("machineBinding").matches("sha256:[0-9a-f]{64}"));
    }

    /**
     * The link is a button with underlined HTML text. The test expects the fallback dialog, so it
     * relies on no browser opening in the test environment.
     */
    @Test
    void setupLinkShowsAddressWhenNoBrowserOpens() {
        Window dialog = licenceStatus(Gui.open());
        Gui.click(dialog, "<html><u>" + SETUP_URL + "</u></html>");
        assertTrue(Gui.text(Gui.window("Open licence setup page")).contains(SETUP_URL));
    }

    /**
     * The accepted version is removed first so that the dialog must appear. The check is private,
     * so it is called by reflection through later, which returns once the modal dialog shows.
     * After acceptance stores 1.1, a second call must end without showing anything.
     */
    @Test
    void requiredDisclaimerIsAcceptedOnce() throws Exception {
        Preferences preferences = Preferences.userNodeForPackage(SoftwareCvAssessorDesktop.class);
        preferences.remove("acceptedDisclaimerVersion");
        SoftwareCvAssessorDesktop frame = Gui.open();
        Method check = SoftwareCvAssessorDesktop.class.getDeclaredMethod("showRequiredDisclaimerIfNeeded");
        check.setAccessible(true);
        Gui.later(() -> check.invoke(frame));
        Gui.click(Gui.window("Review and accept before using"), "I understand and accept");
        assertEquals("1.1", preferences.get("acceptedDisclaimerVersion", null));
        Gui.later(() -> check.invoke(frame));
        assertNull(Gui.edt(() -> Gui.showing("Review and accept before using")));
    }

    /**
     * Escape sent to the root pane must dispose the dialog.
     */
    @Test
    void helpMenuDisclaimerShowsModelAndClosesOnEscape() {
        Gui.menu(Gui.open(), "Disclaimer and mathematical model");
        Window dialog = Gui.window("Disclaimer and mathematical model");
        assertTrue(Gui.text(dialog).contains("Logistic conversion"));
        Gui.key(dialog, KeyEvent.VK_ESCAPE);
        assertFalse(Gui.displayable(dialog));
    }

    /** XDG_DATA_HOME is set for the run, as on many Linux desktops: the self-test must leave that folder alone. */
    @Test
    void selfTestPassesAndKeepsOutOfTheDataFolder() throws Exception {
        // Starts a headless child JVM with the same class path, home folder and preferences root,
        // so it sees the same setup; its error stream goes to the test's own. The environment
        // variable points at the empty temp dir, which must still be empty afterwards.
        ProcessBuilder run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), "SoftwareCvAssessorDesktop", "--self-test").redirectError(ProcessBuilder.Redirect.INHERIT);
        run.environment().put("XDG_DATA_HOME", dir.toString());
        Process process = run.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe; the
        // output also serves as the failure message.
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.startsWith("Self-test passed"), output);
        try (Stream<Path> left = Files.list(dir)) { assertEquals(List.of(), left.toList()); }
    }

    /**
     * With nothing installed the status is MISSING. The header-only file gives DAMAGED and the
     * foreign-signed one INVALID_SIGNATURE, each checked against the current time.
     */
    @Test
    void installedLicenceCheckReportsMissingDamagedAndForeignSignature() throws Exception {
        assertEquals(LicenseService.Status.MISSING, LicenseService.checkInstalledLicense(Instant.now()).status());
        Path installed = LicenseService.installedLicensePath();
        Files.createDirectories(installed.getParent());
        Files.writeString(installed, DAMAGED);
        assertEquals(LicenseService.Status.DAMAGED, LicenseService.checkInstalledLicense(Instant.now()).status());
        Files.writeString(installed, foreignSigned());
        assertEquals(LicenseService.Status.INVALID_SIGNATURE, LicenseService.checkInstalledLicense(Instant.now()).status());
    }

    /**
     * A path that does not exist fails with a fixed message. A placeholder installed file is then
     * written, and a refused foreign-signed import must leave its bytes exactly as they were.
     */
    @Test
    void importRefusesMissingPathAndKeepsInstalledLicence() throws Exception {
        IOException missing = assertThrows(IOException.class,
                () -> LicenseService.importLicense(dir.resolve("absent.dvmlicence"), Instant.now()));
        assertEquals("Select a valid licence file.", missing.getMessage());
        Path installed = LicenseService.installedLicensePath();
        Files.createDirectories(installed.getParent());
        byte[] before = "formatVersion=1\ninstalled=earlier\n".getBytes(UTF_8);
        Files.write(installed, before);
        Path foreign = write("foreign.dvmlicence", foreignSigned());
        assertThrows(IOException.class, () -> LicenseService.importLicense(foreign, Instant.now()));
        assertArrayEquals(before, Files.readAllBytes(installed));
    }
}
