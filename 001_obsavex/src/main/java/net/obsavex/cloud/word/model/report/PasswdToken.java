/*
 * Contract for string encryption and decryption, together with the password type and password they
 * rely on.
 */
package net.obsavex.cloud.word.model.report;

public interface PasswdToken {
    
    String encrypt(String data);
    
    String  decrypt(String data);
    
    int     getPwdType();    
    String  getPwd();
    
}
