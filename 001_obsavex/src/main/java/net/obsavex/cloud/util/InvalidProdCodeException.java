/*
 * Checked exception for a rejected product code. It carries the message and, when built with the
 * two-argument constructor, the code itself, which getProdCode returns; with the one-argument
 * constructor getProdCode returns null.
 */
package net.obsavex.cloud.util;

public class InvalidProdCodeException extends Exception {
	  
    private static final long serialVersionUID = 1L;  
  
    private String prodCode;  
  
    public InvalidProdCodeException(String prodCode, String message) {  
        super(message);  
        this.prodCode = prodCode;  
    }  
  
    public InvalidProdCodeException(String message) {  
        super(message);  
    }  
  
    public String getProdCode() {  
        return prodCode;  
    }  
}
