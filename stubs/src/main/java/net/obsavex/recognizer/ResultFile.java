// Stand-in for net.obsavex.recognizer.ResultFile, a class of a library no registry serves; called members only.
package net.obsavex.recognizer;

public class ResultFile {
}
