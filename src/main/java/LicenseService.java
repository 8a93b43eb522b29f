/*
 * Checks and installs an offline licence for the application. A licence file is a properties
 * envelope holding a Base64URL payload and an Ed25519 signature; readAndVerify checks the
 * signature over the raw payload bytes before parsing them as a second properties set.
 * checkInstalledLicense then tests product, machine binding, clock rollback and the validity
 * window in that order. importLicense stages a copy beside the installed path, validates it, moves
 * it into place and re-runs the check. Both share a clock-state file that records the latest
 * accepted time, and exportRequest writes the hashed machine binding that a commercial licence
 * must later match.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class LicenseService {
    static final String PRODUCT_ID = "DEV-CVSA";
    static final String LICENSE_EXTENSION = ".dvmlicence";
    static final String REQUEST_EXTENSION = ".dvmrequest";
    static final String PUBLIC_KEY_ID = "devmate-cvsa-2026-01";

    // Ed25519 verification public key (safe to distribute).
    private static final String PUBLIC_KEY_BASE64 =
            "MCowBQYDK2VwAyEA9jOtgHtPEanAvNCgBtPJ8ikE7/aCPg8LgJojHtMl4OI=";
    /**
     * How far now may fall behind the recorded highest time before CLOCK_ROLLBACK is reported.
     * With highestSeen at 12:00, a now of 10:30 passes because 12:30 is not before 12:00, while
     * 09:59 fails because 11:59 is.
     */
    private static final Duration CLOCK_ROLLBACK_TOLERANCE = Duration.ofHours(2);

    enum Type { TRIAL, COMMERCIAL }
    enum Status { ACTIVE, MISSING, EXPIRED, NOT_YET_VALID, INVALID_SIGNATURE, WRONG_PRODUCT,
        WRONG_INSTALLATION, CLOCK_ROLLBACK, DAMAGED }

    record License(String licenseId, Type type, String licensedTo, Instant validFrom,
                   Instant validUntil, String machineBinding, String keyId) {}

    /**
     * license is null for MISSING, INVALID_SIGNATURE and DAMAGED; for every other status it is
     * filled in, including the non-active ones.
     */
    record Check(Status status, License license, String message) {
        boolean active() { return status == Status.ACTIVE; }
    }

    private LicenseService() {}

    /**
     * Names are checked for "mac" first. On Windows an unset APPDATA falls back to the home
     * directory, and elsewhere an unset XDG_DATA_HOME falls back to ~/.local/share.
     */
    static Path applicationDataDirectory() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home");
        if (os.contains("mac")) return Path.of(home, "Library", "Application Support", "CV Success Assessor");
        if (os.contains("win")) {
            String base = System.getenv("APPDATA");
            return Path.of(base == null ? home : base, "CV Success Assessor");
        }
        String xdg = System.getenv("XDG_DATA_HOME");
        return Path.of(xdg == null ? Path.of(home, ".local", "share").toString() : xdg, "cv-success-assessor");
    }

    static Path installedLicensePath() { return applicationDataDirectory().resolve("license").resolve("active" + LICENSE_EXTENSION); }

    /**
     * Only the ACTIVE path advances the clock marker. An IOException from writing that marker
     * lands in the generic catch, so the result becomes DAMAGED.
     */
    static Check checkInstalledLicense(Instant now) {
        Path licence = installedLicensePath();
        if (!Files.isRegularFile(licence)) return new Check(Status.MISSING, null, "No licence has been imported.");
        try {
            License license = readAndVerify(licence);
            String productId = readPayloadProperty(licence, "productId");
            if (!PRODUCT_ID.equals(productId)) return new Check(Status.WRONG_PRODUCT, license, "This licence is for another product.");
            if (license.type() == Type.COMMERCIAL) {
                String current = machineBinding();
                // A blank binding is rejected outright; MessageDigest.isEqual compares the bytes
                // without stopping early at the first difference.
                if (license.machineBinding().isBlank() || !MessageDigest.isEqual(
                        license.machineBinding().getBytes(StandardCharsets.UTF_8), current.getBytes(StandardCharsets.UTF_8))) {
                    return new Check(Status.WRONG_INSTALLATION, license, "This commercial licence belongs to another installation.");
                }
            }
            // A null here means there is no usable marker, and the rollback test is skipped.
            Instant highestSeen = readHighestSeen();
            if (highestSeen != null && now.plus(CLOCK_ROLLBACK_TOLERANCE).isBefore(highestSeen)) {
                return new Check(Status.CLOCK_ROLLBACK, license,
                        "The system clock appears to have moved backwards. Correct the date and time, then reopen the application.");
            }
            if (now.isBefore(license.validFrom())) return new Check(Status.NOT_YET_VALID, license, "This licence is not valid yet.");
            // validUntil is exclusive: at exactly that instant the licence is already EXPIRED.
            if (!now.isBefore(license.validUntil())) return new Check(Status.EXPIRED, license, "This licence expired on " + license.validUntil() + ".");
            // Keeps the larger of now and the stored time, so a clock that is behind but within
            // tolerance never pulls the marker back. For example, with a stored 12:00 and a now of
            // 11:00, 12:00 is kept.
            writeHighestSeen(highestSeen == null || now.isAfter(highestSeen) ? now : highestSeen);
            return new Check(Status.ACTIVE, license, "Licence is active.");
        } catch (GeneralSecurityException e) {
            return new Check(Status.INVALID_SIGNATURE, null, "The licence signature is invalid. Use the original file supplied by Examplesoft.");
        } catch (Exception e) {
            return new Check(Status.DAMAGED, null, "The licence file cannot be read: " + e.getMessage());
        }
    }

    static Check importLicense(Path source, Instant now) throws IOException {
        if (source == null || !Files.isRegularFile(source)) throw new IOException("Select a valid licence file.");
        Path destination = installedLicensePath();
        Files.createDirectories(destination.getParent());
        // The staged copy sits in the same directory so the later move can be atomic. Its name is
        // fixed, so each import reuses it.
        Path staged = destination.resolveSibling("active.tmp");
        Files.copy(source, staged, StandardCopyOption.REPLACE_EXISTING);
        try {
            License license = readAndVerify(staged);
            if (!PRODUCT_ID.equals(readPayloadProperty(staged, "productId"))) throw new IOException("This licence is for another product.");
            // A trial-style absent binding reads as "", which can never equal a "sha256:" value,
            // so such a commercial licence fails here.
            if (license.type() == Type.COMMERCIAL && !license.machineBinding().equals(machineBinding()))
                throw new IOException("This commercial licence belongs to another installation.");
            // Unchecked parse errors from readAndVerify are not caught in this method and reach
            // the caller, after the finally block has removed the staged copy.
            if (now.isBefore(license.validFrom())) throw new IOException("This licence is not valid yet.");
            if (!now.isBefore(license.validUntil())) throw new IOException("This licence has expired.");
            try {
                // With an atomic move the installed path holds either the old file or the new one.
                // If atomic moves are unsupported it falls back to a plain replace.
                Files.move(staged, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(staged, destination, StandardCopyOption.REPLACE_EXISTING);
            }
            // Overwrites the marker with now even if a later time had been recorded, so the
            // re-check below cannot report rollback.
            writeHighestSeen(now);
            return checkInstalledLicense(now);
        } catch (GeneralSecurityException e) {
            throw new IOException("The licence signature is invalid. Use the original file supplied by Examplesoft.", e);
        } finally {
            // After a successful move the staged path no longer exists and nothing is deleted. On
            // any failure the copy is removed and the installed licence is left as it was.
            Files.deleteIfExists(staged);
        }
    }

    /**
     * If machineBinding throws, the exception surfaces before any file is created.
     */
    static Path exportRequest(Path destination) throws IOException {
        Properties p = new Properties();
        p.setProperty("schemaVersion", "1");
        p.setProperty("requestId", UUID.randomUUID().toString());
        p.setProperty("productId", PRODUCT_ID);
        p.setProperty("createdAt", Instant.now().toString());
        p.setProperty("platform", osFamily());
        p.setProperty("machineBinding", machineBinding());
        p.setProperty("bindingMethod", "SHA-256 of OS installation identity and product ID");
        // Appends the extension only when it is absent, so "req" becomes "req.dvmrequest". An
        // existing file at that path is truncated and overwritten.
        Path file = destination.toString().endsWith(REQUEST_EXTENSION) ? destination : Path.of(destination + REQUEST_EXTENSION);
        try (OutputStream output = Files.newOutputStream(file)) {
            p.store(output, "Examplesoft commercial licence request - contains no CV or assessment data");
        }
        return file;
    }

    /**
     * The envelope must declare formatVersion 1 and algorithm Ed25519. No payload field is trusted
     * until the signature check passes.
     */
    static License readAndVerify(Path licence) throws IOException, GeneralSecurityException {
        Properties p = load(licence);
        if (!"1".equals(p.getProperty("formatVersion"))) throw new IOException("Unsupported licence format.");
        if (!"Ed25519".equals(p.getProperty("algorithm"))) throw new IOException("Unsupported signature algorithm.");
        byte[] payload = Base64.getUrlDecoder().decode(required(p, "payload"));
        byte[] signature = Base64.getUrlDecoder().decode(required(p, "signature"));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey());
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new GeneralSecurityException("Invalid signature");
        Properties data = new Properties();
        data.load(new ByteArrayInputStream(payload));
        if (!"1".equals(data.getProperty("schemaVersion"))) throw new IOException("Unsupported licence schema.");
        // machineBinding is optional and defaults to "", while every other field must be present
        // and non-blank.
        return new License(required(data, "licenseId"), Type.valueOf(required(data, "licenseType")),
                required(data, "licensedTo"), Instant.parse(required(data, "validFrom")),
                Instant.parse(required(data, "validUntil")), data.getProperty("machineBinding", ""), required(data, "keyId"));
    }

    /**
     * Hashes "productId|family|identity", so the same machine yields a different binding for a
     * different product. The result is "sha256:" followed by 64 lowercase hex digits.
     */
    static String machineBinding() throws IOException {
        String identity = osInstallationIdentity();
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((PRODUCT_ID + "|" + osFamily() + "|" + identity).getBytes(StandardCharsets.UTF_8));
            return "sha256:" + HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable.", e);
        }
    }

    /**
     * Any platform whose lookup yields nothing reaches the IOException at the end. Since osFamily
     * maps every unrecognised system to LINUX, those systems try the machine-id files.
     */
    private static String osInstallationIdentity() throws IOException {
        String os = osFamily();
        if ("LINUX".equals(os)) {
            // The two files are tried in order, and the first readable, non-blank one wins.
            for (Path file : List.of(Path.of("/etc/machine-id"), Path.of("/var/lib/dbus/machine-id"))) {
                if (Files.isReadable(file)) {
                    String value = Files.readString(file).trim();
                    if (!value.isBlank()) return value;
                }
            }
        } else if ("WINDOWS".equals(os)) {
            // A matching line such as "MachineGuid REG_SZ value" splits into three tokens, and the
            // last token is returned.
            String output = runCommand("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid");
            for (String line : output.split("\\R")) if (line.contains("MachineGuid")) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 3) return parts[parts.length - 1];
            }
        } else if ("MACOS".equals(os)) {
            String output = runCommand("ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
            for (String line : output.split("\\R")) if (line.contains("IOPlatformUUID")) {
                int separator = line.indexOf('=');
                // Takes everything after the first '=' with the quotes stripped.
                if (separator >= 0) return line.substring(separator + 1).replace("\"", "").trim();
            }
        }
        throw new IOException("A stable " + os + " installation identity is unavailable.");
    }

    /**
     * stderr is merged into stdout, and the command gets five seconds to exit. Output is read only
     * after exit, and a non-zero exit code fails the call.
     */
    private static String runCommand(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Timed out while reading the operating-system identity.");
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.exitValue() != 0) throw new IOException("Could not read the operating-system identity.");
            return output;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers higher up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while reading the operating-system identity.", e);
        }
    }

    private static String osFamily() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return "WINDOWS";
        if (os.contains("mac")) return "MACOS";
        return "LINUX";
    }

    /**
     * The constant uses standard Base64, not the URL alphabet used for payloads, and holds an
     * X.509 SubjectPublicKeyInfo encoding.
     */
    private static PublicKey publicKey() throws GeneralSecurityException {
        byte[] encoded = Base64.getDecoder().decode(PUBLIC_KEY_BASE64);
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) { properties.load(input); }
        return properties;
    }

    /**
     * Re-reads the file and decodes the payload without checking the signature. Both callers use
     * it only after readAndVerify has succeeded on the same path.
     */
    private static String readPayloadProperty(Path licence, String key) throws IOException {
        Properties envelope = load(licence);
        byte[] payload = Base64.getUrlDecoder().decode(required(envelope, "payload"));
        Properties data = new Properties();
        data.load(new ByteArrayInputStream(payload));
        return required(data, key);
    }

    /**
     * A blank value counts as missing.
     */
    private static String required(Properties p, String key) throws IOException {
        String value = p.getProperty(key);
        if (value == null || value.isBlank()) throw new IOException("Missing required field: " + key);
        return value;
    }

    private static Path clockStatePath() {
        return applicationDataDirectory().resolve("license").resolve("clock.properties");
    }

    /**
     * Any failure, including a missing file, a missing key (which makes Instant.parse receive
     * null) or bad text, yields null.
     */
    private static Instant readHighestSeen() {
        try {
            Properties p = load(clockStatePath());
            return Instant.parse(p.getProperty("highestSeen"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rewrites the whole file with the single highestSeen entry, creating the license directory if
     * needed.
     */
    private static void writeHighestSeen(Instant instant) throws IOException {
        Path path = clockStatePath();
        Files.createDirectories(path.getParent());
        Properties p = new Properties();
        p.setProperty("highestSeen", instant.toString());
        try (OutputStream output = Files.newOutputStream(path)) {
            p.store(output, "Basic offline system-clock rollback marker");
        }
    }
}
