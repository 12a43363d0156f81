/*
 * Signs a one-year legacy licence for the licensee in args[0] with a new 2048-bit RSA key pair. It
 * reads the signed text back through LicenseManager using that pair's public key, then prints each
 * product and the licence hash. It then shows that parsing with only the built-in keys fails.
 * Finally it tries to activate the first product against the server URL in args[1]. Both arguments
 * are required, and a missing one throws ArrayIndexOutOfBoundsException.
 */
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.impl.client.HttpClients;
import org.jalrenor.license.api.LicenseManager;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.legacy.License;
import org.jalrenor.license.legacy.LicenseSigner;

import com.jalrenor.bintray.pro.client.api.BintrayProClientFactory;
import com.jalrenor.bintray.pro.client.api.errors.LicenseException;
import com.jalrenor.bintray.pro.client.api.handle.ActivationService;
import com.jalrenor.bintray.pro.client.api.handle.LicenseDetails;

/** Usage: LicenseExample LICENSEE ACTIVATION_SERVER_URL */
public class LicenseExample {

    public static void main(String[] args) throws Exception {
        // As an issuer: make a key pair and sign a licence for the licensee
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        License license = new License();
        license.setSubject(args[0]);
        // The 365L makes the product long: 365 * 24 * 60 * 60 * 1000 = 31,536,000,000 ms, which is
        // past the int range and would overflow in int arithmetic.
        license.setValidThrough(new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000));
        String text = new LicenseSigner().sign(license, keys.getPrivate());

        // As the library's caller: read it back against the issuer's public key
        LicenseManager manager = new LicenseManager();
        // This is Base64 of the public key's X.509 encoding, the same key text form the tests pass
        // to parseProductsWithKeys and parseLicenseWithKeys.
        String publicKey = Base64.encodeBase64String(keys.getPublic().getEncoded());
        Map<String, Product> products = manager.parseProductsWithKeys(text, publicKey);
        for (Map.Entry<String, Product> product : products.entrySet()) {
            System.out.println("product " + product.getKey() + ": " + product.getValue().getSubject()
                    + ", valid through " + product.getValue().getValidThrough());
        }
        System.out.println("licence hash: " + manager.computeLicenseHash(text));
        try {
            // The exception is written out in full because the imported LicenseException is the
            // activation client's class with the same simple name.
            manager.parseLicense(text);
        } catch (org.jalrenor.license.exception.LicenseException e) {
            System.out.println("built-in keys refuse it: " + e.getMessage());
        }

        // Activate the product online
        ActivationService activation = BintrayProClientFactory.create(HttpClients.createDefault(), args[1], 5000, 5000)
                .licenseHandle().activation();
        // Takes whichever product the map's iteration order gives first; an empty map throws
        // NoSuchElementException here.
        Map.Entry<String, Product> product = products.entrySet().iterator().next();
        try {
            activation.activate(new LicenseDetails(product.getKey(), product.getValue().getSignature(), "example-service"));
            System.out.println("activated");
        } catch (LicenseException e) {
            System.out.println("activation refused: " + e.getReason() + " (" + e.getMessage() + ")");
        }
    }
}
