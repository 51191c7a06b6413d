/* Stand-in for the platform's IFormView (the platform is not here); written from how this module calls it. */
package kd.bos.form;

import java.util.Map;

public interface IFormView {
    void updateControlMetadata(String key, Map<String, Object> props);
}
