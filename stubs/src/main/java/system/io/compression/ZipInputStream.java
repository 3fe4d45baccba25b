// Stand-in for system.io.compression.ZipInputStream, a class of a library no registry serves; called members only.
package system.io.compression;

public class ZipInputStream {
}
