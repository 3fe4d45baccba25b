package net.obsavex.restful;

/**
 * 简易版的servlet容器，主要用于restful服务
 */
public interface ServletContainer
{
    /**
     * 根据配置初始化servlet容器
     */
    void initContainer();

    /**
     * 根据名称获取servlet信息
     * @param name 名字
     * @return servlet信息
     */
    SummerServletBean getServlet(String name);

    /**
     * 根据Uri参数，返回uri的通配符匹配结果
     * @param uri uri
     * @return uri的通配符的匹配结果
     */
    String[] getParamsInUri(String uri);
}
