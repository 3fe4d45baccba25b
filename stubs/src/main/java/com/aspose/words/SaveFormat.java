// Stand-in for com.aspose.words.SaveFormat, a class of a library no registry serves; called members only.
package com.aspose.words;

public class SaveFormat {
}
