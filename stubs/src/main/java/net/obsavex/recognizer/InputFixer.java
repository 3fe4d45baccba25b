// Stand-in for net.obsavex.recognizer.InputFixer, a class of a library no registry serves; called members only.
package net.obsavex.recognizer;

public class InputFixer {
}
