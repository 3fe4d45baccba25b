// Stand-in for system.io.FastByteArrayOutputStream, a class of a library no registry serves; called members only.
package system.io;

public class FastByteArrayOutputStream {
}
