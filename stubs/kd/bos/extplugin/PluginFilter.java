/* Stand-in for the platform's PluginFilter (the platform is not here); only ever passed as null by this module. */
package kd.bos.extplugin;

public interface PluginFilter {
}
