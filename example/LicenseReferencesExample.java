import org.n52.security.service.licman.client.LicenseManagerClient;
import org.n52.security.service.licman.license.LicenseReferenceType;

/**
 * Prints the licence references that a licence manager holds for a subject and a resource, then
 * the licence of the first one. Usage: LicenseReferencesExample endpoint subject resource
 */
public class LicenseReferencesExample {

	public static void main(String[] pArgs) throws Exception {
		LicenseManagerClient lClient = new LicenseManagerClient(pArgs[0]);

		/* list the references */
		LicenseReferenceType[] lReferences = lClient.getLicenseReferences(pArgs[1], pArgs[2]);
		for (LicenseReferenceType lReference : lReferences) {
			System.out.println("Licence reference: " + lReference.getAssertionIDRef());
		}

		/* fetch the licence of the first one */
		if (lReferences.length > 0) {
			System.out.println("Licence:\n" + lClient.getLicense(lReferences[0].getAssertionIDRef()));
		}
	}

}
