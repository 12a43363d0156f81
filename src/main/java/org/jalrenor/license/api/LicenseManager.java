/*
 * Turns a signed license string into a License holding a map of Products, trying the multiplatform
 * signed-product format first and the legacy encrypted format second. parseLicense walks a fixed
 * chain of embedded RSA public keys: the primary key with the multiplatform parser, then the
 * legacy key with the legacy parser, and last the staging and fallback keys. A license from those
 * last two keys is returned only when the staging.mode system property is "true" and a GET to
 * bintray.net answers 200. parseLicenseWithKeys instead tries keys supplied by the caller. Every
 * path turns key text into an RSA key through parsePublicKey.
 */
package org.jalrenor.license.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.license.exception.LicenseException;
import org.jalrenor.license.legacy.SignedLicense;
import org.jalrenor.license.legacy.LicenseSigner;
import org.jalrenor.license.multiplatform.MultiplatformLicenseParser;
import org.jalrenor.license.multiplatform.SignedProduct;
import org.jalrenor.license.util.LongArrayStringDecoder;
import org.jalrenor.security.util.BCProviderFactory;

/**
 * Holds only static final key strings, and each call creates its own parser objects, so separate
 * calls share no mutable state.
 */
public class LicenseManager {

    /**
     * Each key field is Base64 X.509 text built once at class load by LongArrayStringDecoder. If
     * one were malformed, it would surface only as LicenseException("Invalid public key") at parse
     * time, which the fallback chains treat like any other failed attempt.
     */
    private static final String legacyPublicKey = new LongArrayStringDecoder(new long[]{5091008543332137740L, -8367233955385511737L, -7603825831001255381L, 4438623992002960142L, -7502016852856737256L, -1463549416661180935L, -5857614791451132310L, 2574042232108155779L, -638605149799158356L, 3509790288013087689L, -8210119815422330483L, -1735123291743075403L, -5515067137500602431L, -2093875685038548179L, -2501822498778249443L, 8567076669201917071L, 715914073340772829L, -3942490127777607551L, 8781024285688409787L, 1868644759990637377L, -3364686815584250703L, 1580475174294438384L, -2453026209820160229L, 2851415700022537955L, 3843821690735532475L, 1965352497752067841L, 5482835648331476474L, -3843297737028076538L}).toString();
    /**
     * Used only for the first multiplatform attempt in parseLicense.
     */
    private static final String primaryPublicKey = new LongArrayStringDecoder(new long[]{-1726407428987257173L, 6552458022020060971L, 3287153214475526744L, 5042586162283887812L, -4384052826299009888L, -8316247795336524823L, 7936918235199102723L, -9094663790947624493L, 9088475072648118389L, 1469396353234180400L, -4975391386710892121L, 2883662529518593947L, -6644985668287240272L, -1043285861329918989L, -817625965543746638L, -4327427692424278420L, -4202974542575490746L, 4084913491776174254L, -4282256311575388251L, 6990887362918677613L, -4671518382712106854L, -3347688174536962261L, -8364399155899862521L, 7898951919847517800L, 8839912199487470757L, 3031818025859324673L, 106853704808426195L, -3611778508526093121L, -8105737370900856918L, 6130352475644159035L, -4201706043959049251L, 53784998035928088L, -2947369105824247045L, 8521414782159216579L, -7311190625878140082L, -669692917166601870L, -4881555862245372125L, 2926336810353508206L, -3257019571948582356L, -2166269812610071076L, -2406538007288339996L, 2332701653154828017L, -774681389005242811L, 7608268021729870750L, -1401899714320019095L, 2864339968838092845L, 4687655701271014568L, 8608138132958939213L, -2469333730728440366L, -8904286179561882499L}).toString();
    /**
     * The staging and fallback keys are read only by resolveLicense.
     */
    private static final String stagingPublicKey = new LongArrayStringDecoder(new long[]{8876620519123053703L, -2226234836347602691L, -3023738089614833407L, 7318982703861861269L, 4963390204040539839L, -7684606600839085690L, -1834225360582134515L, -7368374128971372655L, -7679684643092661136L, -4731898265344179146L, -1300741179404863392L, -1264237306613287493L, 3022390521507519196L, 895126892624251072L, -5339001076517116614L, 4089367183542012226L, -5474831080815153004L, -7125155291754617005L, 3580623826226121116L, -1929150956274109782L, 4669651264766145678L, -7891857897448407609L, 3952266701700025226L, -3712851968592481548L, -2259217987989817732L, -1723612906487173981L, -499217227875800779L, -2687617404627157882L, 159767856038351964L, -4016732859481218537L, -5833642453744698879L, 4339450711588722373L, -6295157736234678528L, 5562545268364082428L, 3172094235925097516L, 6595966607380136347L, 1419559642489797045L, -331794623440983703L, 6539424044653493680L, 6771392328830024372L, -857967975244567145L, -308353370602409645L, -8995509261347617038L, -4967656586518731545L, -7372352871868284876L, 8300511567630850408L, 5296747291643700493L, 2080190042451375858L, -2004139602934639671L, -4002830886688922517L}).toString();
    private static final String fallbackPublicKey = new LongArrayStringDecoder(new long[]{-8331206421217350626L, 1327678072301779509L, 5309870310091649563L, -5500961165583143704L, 2900508195705270471L, -7190929474540508886L, 639644418444925012L, 3274563544339376396L, -636377192183864901L, -2504707278313462128L, 8946156962331047973L, -9050058624315754409L, -9111362939182648928L, 9176551794401883746L, 8299575140301166555L, -2322548539147390912L, 7749671943240040892L, -5569731342947838024L, 6269943570052079760L, -2455335311895893232L, -1104727151515931644L, -6892060885501327188L, -4135079616281091742L, -56369564193986384L, -2688393194375903289L, 3151312873238278179L, 8881546547544613312L, 4032053354035298995L}).toString();

    /**
     * Order matters here: a license that verifies under the primary key in the multiplatform
     * format returns before the legacy format is tried. Any LicenseException from a step,
     * including a bad key or a decrypt failure, moves on to the next step.
     */
    public License parseLicense(String content) throws LicenseException {
        try {
            return parseSignedProduct(content, primaryPublicKey);
        } catch (LicenseException e) {
            try {
                // If this legacy attempt fails, its exception is the one resolveLicense rethrows
                // when the staging path does not apply. The multiplatform failure is discarded.
                return parseLegacyLicense(content, legacyPublicKey);
            } catch (LicenseException e1) {
                // Try staging public/private keys
                // If the staging mode is set, AND Bintray is reachable, the parsing will succeed and the fake staging license will be displayed to the client
                return resolveLicense(content, e1);
            }
        }
    }

    /**
     * Runs the same chain as parseLicense and keeps only the product map. A legacy license yields
     * the single key "artifactory".
     */
    public Map<String, Product> parseProducts(String content) throws LicenseException {
        return parseLicense(content).getProducts();
    }

    /**
     * Tries the staging key with the multiplatform parser, then the fallback key with the legacy
     * parser, and swallows both failures so that license stays null. Both parses run before
     * staging mode is checked. Because && short-circuits, the network probe runs only when a
     * license was parsed and staging mode is on. In every other case the caller sees the same
     * exception it would have seen without this step.
     */
    private License resolveLicense(String content, LicenseException originalException) throws LicenseException {
        // The assert is checked only when assertions are enabled. Without it, a null here would
        // make the final throw raise a NullPointerException.
        assert originalException != null;

        License license = null;
        try {
            license = parseSignedProduct(content, stagingPublicKey);
        } catch (LicenseException e1) {
            try {
                license = parseLegacyLicense(content, fallbackPublicKey);
            } catch (LicenseException e2) {
            }
        }
        // Unless staging mode is activated and Bintray is reachable, we throw the original exception
        if (license != null && isStagingMode() && isBintrayReachable()) {
            return license;
        }
        throw originalException;
    }

    /**
     * The match is exact and case-sensitive: -Dstaging.mode=true enables staging, while "TRUE" or
     * an unset property do not.
     */
    private boolean isStagingMode() {
        return "true".equals(System.getProperty("staging.mode"));
    }

    /**
     * Makes a blocking GET with 5-second connect and read timeouts, so one call can stall for
     * roughly ten seconds. Only status 200 counts as reachable; any other status or any
     * IOException, such as an unknown host or a timeout, gives false.
     */
    private boolean isBintrayReachable() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://www.bintray.net").openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.connect();
            final int responseCode = connection.getResponseCode();
            return 200 == responseCode;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tries each key against both formats in the order given, so key order sets priority. The
     * reasons for earlier failures are dropped. With an empty key list the loop never runs and the
     * generic "License is invalid" is thrown.
     */
    public License parseLicenseWithKeys(String content, String... keys) throws LicenseException {
        for (String key : keys) {
            try {
                return parseLicenseWithKey(content, key);
            } catch (LicenseException ignore) {
                // try next key
            }
        }
        throw new LicenseException("License is invalid");
    }

    /**
     * Same search as parseLicenseWithKeys, returning only the product map.
     */
    public Map<String, Product> parseProductsWithKeys(String content, String... keys) throws LicenseException {
        return parseLicenseWithKeys(content, keys).getProducts();
    }

    /**
     * Computes the license hash, falling back to a SHA-1 of the normalized Base64 content.
     */
    public String computeLicenseHash(String content) {
        // Prefers the multiplatform parser's own hash. Any exception, runtime ones included,
        // switches to the fallback. The fallback hashes a Base64 round trip of the content, so
        // inputs that differ only in line breaks or other characters the decoder skips give the
        // same SHA-1.
        try {
            MultiplatformLicenseParser licenseParser = new MultiplatformLicenseParser();
            return licenseParser.computeHash(content);
        } catch (Exception e) {
            return DigestUtils.sha1Hex(normalizeBase64(content));
        }
    }

    /**
     * Decodes leniently, then re-encodes as chunked Base64 (76-character lines with CRLF), giving
     * one text form for each byte content.
     */
    public String normalizeBase64(String str) {
        return base64EncodeString(Base64.decodeBase64(str));
    }

    /**
     * Tries the same key on the multiplatform format, then the legacy one. When both fail, only
     * the legacy exception reaches the caller.
     */
    private License parseLicenseWithKey(String content, String key) throws LicenseException {
        try {
            return parseSignedProduct(content, key);
        } catch (LicenseException e1) {
            return parseLegacyLicense(content, key);
        }
    }

    /**
     * Verifies the content with the multiplatform parser. Each SignedProduct becomes a Product
     * through parseProduct under its original product id, and validateOnline and version are
     * copied across unchanged.
     */
    private License parseSignedProduct(String signedProductFile, String publicKey) throws LicenseException {
        MultiplatformLicenseParser licenseParser = new MultiplatformLicenseParser();
        org.jalrenor.license.multiplatform.License multiplatformLicense = licenseParser.parse(signedProductFile, parsePublicKey(publicKey));
        Map<String, Product> products = new HashMap<>();
        for (Map.Entry<String, SignedProduct> entry : multiplatformLicense.getProducts().entrySet()) {
            SignedProduct multiplatformProduct = entry.getValue();
            Product legacyProduct = multiplatformProduct.parseProduct();
            products.put(entry.getKey(), legacyProduct);
        }
        License result = new License();
        result.setValidateOnline(multiplatformLicense.getValidateOnline());
        result.setProducts(products);
        result.setVersion(multiplatformLicense.getVersion());
        return result;
    }

    /**
     * The legacy format carries one product, always stored under "artifactory". Version is fixed
     * at 0 and validateOnline at false, whatever the license content.
     */
    private License parseLegacyLicense(String signedLicenseFile, String publicKey) throws LicenseException {
        LicenseSigner licenseSigner = new LicenseSigner();
        SignedLicense signedLicense = licenseSigner.parseAndVerify(signedLicenseFile, parsePublicKey(publicKey));
        Map<String, Product> products = new HashMap<>();
        Product legacyProduct = new Product(signedLicense);
        products.put("artifactory", legacyProduct);
        License result = new License();
        result.setVersion(0);
        result.setProducts(products);
        result.setValidateOnline(false);
        return result;
    }

    /**
     * Reads the string as UTF-8, Base64-decodes it into an X.509 spec and builds an RSA key with
     * the Bouncy Castle provider. Any failure, including a null string, malformed Base64 or a
     * non-RSA key, becomes LicenseException("Invalid public key").
     */
    private PublicKey parsePublicKey(String str) throws LicenseException {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(str.getBytes("UTF-8")));
            return KeyFactory.getInstance("RSA", BCProviderFactory.getProvider()).generatePublic(keySpec);
        } catch (Exception e) {
            throw new LicenseException("Invalid public key", e);
        }
    }

    /**
     * Uses chunked encoding and returns the bytes as a UTF-8 string.
     */
    private static String base64EncodeString(byte[] arr) {
        return StringUtils.newStringUtf8(Base64.encodeBase64(arr, true));
    }

}
