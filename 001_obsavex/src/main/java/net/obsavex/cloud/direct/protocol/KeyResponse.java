/*
 * Carries the outcome of a key request: a success flag, a message, and the key as Base64 and as
 * hex text. toJson turns it into JSON through Jackson2Helper, and the NON_NULL rule leaves null
 * fields out of that JSON.
 */
package net.obsavex.cloud.direct.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class KeyResponse {
  /**
   * 是否成功.
   */
  private boolean succ;

  /**
   * 信息.
   */
  private String message;
  private String base64Key;
  private String hexKey;

  public KeyResponse() {

  }

  /**
   * Builds a failure reply with succ false and only the message set, so both key fields stay null
   * and drop out of the JSON.
   */
  public KeyResponse(String message) {
    this.succ = false;
    this.message = message;
  }

  public boolean isSucc() {
    return succ;
  }

  public void setSucc(boolean succ) {
    this.succ = succ;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getBase64Key() {
    return base64Key;
  }

  public void setBase64Key(String base64Key) {
    this.base64Key = base64Key;
  }

  public String getHexKey() {
    return hexKey;
  }

  public void setHexKey(String hexKey) {
    this.hexKey = hexKey;
  }

  public String toJson() {
    return Jackson2Helper.fromObject(this);
  }

}
