// Stand-in for com.baidu.translate.MD5, a class of a library no registry serves; called members only.
package com.baidu.translate;

public class MD5 {
}
