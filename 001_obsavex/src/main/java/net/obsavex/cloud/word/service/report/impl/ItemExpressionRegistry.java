/*
 * Holds report item expressions read from an XML document and evaluates them against an XBRL
 * instance. loadDocument must run first: it keeps the document and fills the id-keyed map from its
 * item elements. evaluateAll then compiles every expression once, lazily, using the document's
 * base URI and namespaces plus the taxonomy's schema prefixes. It evaluates each compiled
 * expression with the instance as its current item and returns a map from item id to string value;
 * items that fail to compile or evaluate are printed and left out.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;

import org.springframework.util.StringUtils;

import system.qizx.api.CompilationException;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNamespaceManager;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;
import system.xml.schema.XmlSchema;

/**
 * 注册表达式执行引擎
 */
class ItemExpressionRegistry
{

    /**
     * Keyed by item id, so a later item with the same id replaces the earlier one; each entry also
     * keeps its compiled form once compiled.
     */
    private Map<String, ReportItemExpression> items = new HashMap<String, ReportItemExpression>();
    /**
     * Set once compilation is attempted with a non-null taxonomy set; after that expressions are
     * not recompiled, even if more items are loaded later.
     */
    private boolean loaded;
    private XdmDocument document;

    boolean isEmpty()
    {
        return this.items == null || this.items.size() == 0;
    }

    Map<String, String> evaluateAll(XbrlInstance xbrlInstance)
    {
        // A null instance gives null rather than an empty map.
        if (xbrlInstance == null)
            return null;

        TaxonomySet dts = xbrlInstance.getOwnerDTS();
        compileExpressions(dts);

        Map<String, String> rs = new HashMap<String, String>();

        // 执行表达式
        for (ReportItemExpression item : items.values())
        {
            // Expressions that failed to compile, or were never compiled because no taxonomy set
            // was available, are skipped and get no entry in the result.
            if (item.compiledExpression == null)
                continue;
            try
            {
                item.compiledExpression.setCurrentItem(xbrlInstance); // 设置当前执行环境

                // 执行表达式
                String eValue = item.compiledExpression.evaluate().getString();
                rs.put(item.itemId, eValue);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Clears the current item so the compiled expression, reused across calls, keeps
                // no reference to this instance.
                item.compiledExpression.setCurrentItem(null);
            }
        }
        return rs;
    }

    private void compileExpressions(TaxonomySet dts)
    {
        if (isEmpty() || loaded)
            return;

        // Returning here leaves loaded false, so a later call that has a taxonomy set still
        // compiles.
        if (dts == null)
            return;

        loaded = true;

        // 编译Qizx表达式
        if (this.isEmpty())
            return;

        try
        {
            // 文档父节点的URL，获取表达式的当前路径
            String docUrl = this.document.getBaseURI();
            // Without a base URI, the working directory becomes the URL the session manager is
            // created with.
            if (docUrl == null || docUrl.length() == 0)
            {
                String curDir = ".";
                docUrl = HttpUtility.toUriString(System.getProperty("user.dir"));
            }
            else
            {
                docUrl = HttpUtility.toUriString(docUrl);
            }

            try
            {
                // Namespace bindings are copied from the document node
                NamespaceContext nsctxt = new XdmNamespaceManager(this.document.getDocumentNode());
                nsctxt.addMapping("xbrli", "http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");

                // Create a session and compile the query
                XQuerySessionManager mgr = new XQuerySessionManager(new URL(docUrl));
                XQuerySession sess = mgr.createSession();

                // Each schema that has both a target namespace and a prefix for it adds that
                // mapping, so expressions can use the taxonomy's own prefixes; schemas missing
                // either are skipped.
                for (XmlSchema schema : dts.getSchemas())
                {
                    String ns=schema.getTargetNamespace();
                    if (StringUtils.isEmpty(ns)) continue;
                    String preferredPrefix = schema.getPrefixOfNamespace(ns);
                    if (StringUtils.isEmpty(preferredPrefix)) continue;

                    nsctxt.addMapping(preferredPrefix, ns);
                }

                // Compile each expression
                for (ReportItemExpression item : items.values())
                {
                    try
                    {
                        // A CompilationException leaves compiledExpression null, which evaluateAll
                        // then skips.
                        item.compiledExpression = sess.compileExpression(item.expressionText, nsctxt);
                    }
                    catch (CompilationException e)
                    {
                        System.err.println(item.itemId + ": " + item.expressionText + " <== " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void loadDocument(XdmDocument doc)
    {
        this.document = doc;

        if (doc == null || doc.getDocumentElement() == null)
            return;

        // 解析表达式
        XdmNode node = doc.getDocumentElement().getFirstChild();
        while (node != null)
        {
            if (node.isElement())
            {
                XdmElement ele = (XdmElement) node;
                if ("item".equals(ele.getLocalName()))
                {
                    String itemId = ele.getAttributeValue("id");
                    String exp = ele.getInnerText();
                    if (!StringUtils.isEmpty(itemId) && !StringUtils.isEmpty(exp))
                    {
                        ReportItemExpression rie = new ReportItemExpression(itemId, exp);
                        items.put(itemId, rie);
                    }
                }
            }

            // move on
            node = node.getNextSibling();
        }
    }
}
