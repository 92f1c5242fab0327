package app.convert;

import app.field.Form2;

/**
 * Static class - performs operations on Import Set Web Services:
 * creates/registers them or verifies that they exist on the target.
 */
public class ImportSetWebServices {

    /**
     * Derives the Web Service Name from the form Name
     *
     * @param forName form Name
     * @param includeBusinessRules if true, Business Rules are included in Transforms
     * @param importSetScope Import Set Application Scope to use
     */
    public static String webServiceName(String forName, boolean includeBusinessRules, String importSetScope) throws Exception {
        String importSetPrefix = ServiceNowServer.importSetPrefix(importSetScope);
        // Removes every occurrence of the prefix plus "_", so an already prefixed name is not
        // prefixed twice.
        String formName = forName.replace(importSetPrefix + "_", "");
        // The "_n" suffix distinguishes the variant without business rules.
        String wsName = importSetPrefix + "_" + formName + (includeBusinessRules ? "" : "_n");
        if (wsName.length() > 40) {
            // Caps the name at 40 characters: 30 from the head, "__", then the last 8. A
            // 45-character name keeps characters 0 to 29 and 37 to 44, so the "_n" suffix
            // survives.
            wsName = wsName.substring(0, 30) + "__" + wsName.substring(wsName.length() - 8, wsName.length());
        }
        return wsName;
    }

    /**
     * Ensures that the Import Set Web Service exists. When creation is allowed, the Import Set Web Service
     * is registered if it is missing.
     *
     * Throw an exception if the Import Set Web Service missing and not permitted to create IS
     * Web Services on the target
     *
     * @param source reference to source of IS
     * @param formName Target Table Name
     * @param includeBusinessRules if true, Business Rules are included in Transforms
     * @param allowImportSetWSCreation true if allowed to create Import Set Web Services
     * @param importSetApplication Import Set Application Scope to use
     */
    public static String ensureImportSetWebService(ServiceNowServer source, String formName, boolean includeBusinessRules, boolean allowImportSetWSCreation, String importSetApplication) throws Exception {

        // When creation is allowed, existence is not checked first; createImportSetWebService
        // registers the form only if the cache lacks it.
        if (allowImportSetWSCreation) {
            String importSetWebServiceName = createImportSetWebService(source, formName, includeBusinessRules, importSetApplication);
            return importSetWebServiceName;
        } else {
            try {
                String importSetWebServiceName = requireImportSetWebService(source, formName, includeBusinessRules, importSetApplication);
                return importSetWebServiceName;
            } catch (Exception ex) {
                // The original message is embedded in the text and the original exception is kept
                // as the cause.
                throw new Exception(String.format("Unable to Retrieve the Import Set Web Service and not allowed to create it. " +
                        "Either create/import this object into your Service Now Application or check 'Allow Import Set  Web Service Synchronisation' " +
                        "in the advanced execution settings.\n[%s]", ex.getMessage()), ex);
            }
        }
    }

    /**
     * Creates a new Import Set Web Service on the target
     *
     * @param server reference to source of IS
     * @param formName Target Table Name
     * @param includeBusinessRules if true, Business Rules are included in Transforms
     * @param importSetScope Import Set Application Scope to use
     * @return the Web Service Name
     */
    public static String createImportSetWebService(ServiceNowServer server, String formName, boolean includeBusinessRules, String importSetScope) throws Exception {
        // The name comes from resolveImportSetName in the current scope, not from webServiceName
        // as in requireImportSetWebService.
        String importSetWSName = server.resolveImportSetName(server.getCurrentApplicationScope(), formName, includeBusinessRules, importSetScope);
        Form2 wsForm = server.sharedCache.getForm(importSetWSName);

        if (wsForm == null) {
            // The returned form is discarded; only the side effect on the shared cache matters
            // here.
            server.sharedCache.getOrCreateForm(importSetWSName, (String) null, "Extends: Import Set Row");
        }
        return importSetWSName;
    }

    /**
     * Looks up the cached form under the derived name and throws if none exists; nothing is
     * created.
     */
    public static String requireImportSetWebService(ServiceNowServer server, String formName, boolean includeBusinessRules, String importSetScope) throws Exception {
        String importSetWSName = webServiceName(formName, includeBusinessRules, importSetScope);
        Form2 wsForm = server.sharedCache.getForm(importSetWSName);
        if (wsForm == null) {
            throw new Exception(String.format("The Import Set Web Service %s required for migration of data to the target table %s does not exist", importSetWSName, formName));
        }
        return  importSetWSName;
    }

    public static String resolveScope(ServiceNowServer server, String importSetApplication) throws Exception {
        String importSetScope = server.lookupScopePrefix(importSetApplication);
        return importSetScope;
    }
}
