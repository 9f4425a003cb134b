package appmain;

import java.net.ProxySelector;

/**
 * Installs the proxy selector of the optional com.btr.proxy.search library, called by reflection
 * since that library may be missing.
 */
class ProxyHelper {

    static void setupProxySearch() {
        try {
            Class<?> searchClass = Class.forName("com.btr.proxy.search.ProxySearch");
            Object search = searchClass.getMethod("getDefaultProxySearch").invoke(null);
            ProxySelector selector = (ProxySelector) searchClass.getMethod("getProxySelector").invoke(search);
            if (selector != null) {
                ProxySelector.setDefault(selector);
            }
        } catch (Exception e) {
            Logger.error("Failed to set up proxy search.", e);
        }
    }
}
