// Stand-in for system.web.HttpUtility, a class of a library no registry serves; called members only.
package system.web;

public class HttpUtility {
}
