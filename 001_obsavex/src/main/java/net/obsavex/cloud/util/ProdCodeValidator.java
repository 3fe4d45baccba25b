package net.obsavex.cloud.util;

/**
 * Implementations may reject input by throwing InvalidProdCodeException with the reason in its
 * message, as well as by returning false.
 */
public interface ProdCodeValidator {  
      
    /** 
     * 校验产品编码 
     *  
     * @param prodCode 
     *            　产品编码 
     * @return true or false 
     * @throws InvalidProdCodeException 
     *             : 如果产品编码不合法，则会抛出异常并指出错误所在 
     */  
    public boolean check(String prodCode) throws InvalidProdCodeException;  
  
    /** 
     * @return true or false 
     * @throws InvalidProdCodeException 
     *             : 如果不合法，则会抛出异常并指出错误所在 
     */  
    public boolean check(String tableName, String startDate, String endDate)  
            throws InvalidProdCodeException;  
  
}
