/*
 * Subclasses FileProvider unchanged, giving the app a provider class of its own.
 */
package gpp.remote.viewer.main;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
