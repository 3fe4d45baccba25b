// Stand-in for org.xbrl.word.tagging.OpenXml2SinglePage, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

public class OpenXml2SinglePage {
}
