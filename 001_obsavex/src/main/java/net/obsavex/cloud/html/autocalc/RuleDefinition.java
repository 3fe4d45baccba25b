/*
 * Holds one auto-calculation formula with its operand elements and turns it into the rules to run
 * for each hierarchy class. split() cuts the formula text through parseFormula into (operator,
 * text) items and dry-runs it through ExpressionUtils to catch syntax errors. transforRules() then
 * pairs item i with element i-1, item 0 being the result. Depending on the case it sets function
 * modes, clones the rule once per class from the assembler's class list, or rewrites the text into
 * explicit per-class sums. Rules sort by ascending priority.
 */
package net.obsavex.cloud.html.autocalc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import net.obsavex.fusion.data.utils.ExpressionUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class RuleDefinition  extends RuleElement implements Comparable<RuleDefinition>{
    /**规则编号*/
    String no;
    /**公式描述*/
    String name;
	/**
	 * clone passes this same array to the copy.
	 */
	private String[] periods;
    /** 数学公式*/
    private String rule;
    
    /**精度*/
    private  String precision;
  
    /**
     * Operand elements, where element i-1 belongs to formula item i. Created lazily by getElist().
     */
    private List<RuleElement> elements; 
    
	public String elementType;
	
    public RuleDefinition(RuleAssembler ruleAssembler) {
		super(ruleAssembler);
	}
    
    public String[] getPeriods() {
		return periods;
	}

	public void setPeriods(String[] periods) {
		this.periods = periods;
	}


	/**
	 * 返回公式
	 */
	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	} 
 
	/**
	 * 返回精度
	 */
	public String getPrecision() {
		return precision;
	}

	public void setPrecision(String value) {
		this.precision = value;
	}
  
	/**
	 * 返回分录集合
	 */
	public List<RuleElement> getElist() {
		if(this.elements  == null)
			this.elements = new ArrayList<RuleElement>();
		return this.elements;
	}
	
    /**
     * Per-class copy: a hierarchical rule given a code gets that code's letter as its segment ("2"
     * gives "B"), otherwise no segment, and an unknown code fails the assertion. Elements are
     * cloned with the same code. Priority and parent are not copied.
     */
    @Override
	public RuleDefinition clone(String segment) {
		RuleDefinition ret = new RuleDefinition(this.ra);
		if(this.isHierarchical() && !StringUtils.isEmpty(segment)) {
			String l = this.toSegmentLetter(segment);
			Assert.assertNotNull("分级代码："+segment+"，未找到对应的字典", l);
	    	ret.setSegment(l);
		} else {
			ret.setSegment(null); //设置为空
		}
     	
     	ret.setName(this.name);
     	ret.setConcept(this.getConcept());
     	ret.setContextType(this.getContextType());
     	ret.setPeriod(this.getPeriod());
     	ret.setPeriods(this.getPeriods());
     	ret.setPrecision(this.getPrecision());
     	ret.setScenario(this.getScenario());
     	ret.setRule(this.rule); 
     	ret.setElementType(this.elementType);  
     	ret.setParentConcept(this.getParentConcept());
     	ret.setNo(this.getNo());
     	
    	for(RuleElement exa : this.elements) {
    		RuleElement exat = exa.clone(segment);
    		ret.getElist().add(exat);
    	}
    	
    	return ret;
    }

	public String getElementType() {
		return elementType;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	} 
	
	/**
	 * 函数调用，如 sum([...])
	 */
	static Pattern FUNCTION_PATTERN = Pattern.compile("[a-zA-Z]+\\([^\\(]+?\\)"); 
    /**
     * Demo of FUNCTION_PATTERN that prints the sample with its call replaced, then the call's
     * bracketed operand.
     */
    public static void main(String[] args) {
    	Matcher m = FUNCTION_PATTERN.matcher("[cfid-pt:SanNianXianJinXingShiFaFangHeJi]=sum([cfid-pt:GaiNianXianJinXingShiFaFang])");
    	if (m.find()) {  
    		System.out.println(m.replaceFirst("sum[]")  ); 
    		String eq = m.group();  
    		String ddd = eq.substring(eq.indexOf("["), eq.lastIndexOf("]")+1);
    		System.out.println(ddd); 
    	}
	}
    
	/**
	 * Missing elements are only logged. Returns one clone per class when this rule is hierarchical
	 * and classes exist; otherwise returns this rule, possibly with modes set or its text
	 * rewritten.
	 */
	public List<RuleDefinition> transforRules(){ 
		if(CollectionUtils.isEmpty(this.elements)) {
			String err = "规则：" + this.no + " 计算分量必填。";
			this.ra.getCtx().getLogs().append(err).append("\n");
			System.err.println(err);
		}
		
		//向量函数。
     	boolean MULTIPLE = false;
    	//公式分量
    	List<Pair<String,String>> items = split();
		// The formula is vectorial when any item, the result included, contains a call like
		// sum([x]), meaning letters right before '(' with no nested '('.
		for(Pair<String,String> z : items) {
    		Matcher m = FUNCTION_PATTERN.matcher(z.getValue());
        	if (m.find()) { 
        		MULTIPLE = true;
        		break;
        	}
    	}
		
     	// Each map gives its class code under "fundClass".
     	List<Map<String, String>> fenjis = this.ra.getFenJiList(); 
		List<RuleDefinition> rs = new ArrayList<RuleDefinition>();
		
		// With no classes, hierarchy markers are cleared, and for vectorial formulas the name
		// before '(' becomes the mode. For example, '(' at index 3 in "sum([x])" gives "sum",
		// while q>1 skips items that open with '('.
		if(CollectionUtils.isEmpty(fenjis)) { 
			for (int i= 1; i< items.size();i++) {
				Pair<String,String> z = items.get(i);  
				RuleElement ee = this.elements.get(i-1);
				if(ee.isHierarchical()) {
					ee.setSegment(null);
				}
				if(MULTIPLE) {
		        	int q = z.getValue().indexOf("(");
		        	if( q>1) { //有函数名
		        		String func= z.getValue().substring(0, q);
		        		ee.setMode(func);
		        	}
				}
			}

			if(this.isHierarchical()) {
				this.setSegment(null);
			}
			rs.add(this);
			return rs;
		}
		boolean root = this.isHierarchical();
		// Each class gets a clone whose elements are rebuilt from per-class clones carrying their
		// item's mode.
		if(root && MULTIPLE) {  //公式：公式中有分级，并且也定义了公式函数。
			//公式中，函数向量，被展开。
			for(Map br : fenjis) {
				String fenjiClass = (String)br.get("fundClass");
				RuleDefinition bw = this.clone(fenjiClass);
				bw.getElist().clear();
				for (int i= 1; i< items.size();i++) {
					Pair<String,String> z = items.get(i); 
					
					RuleElement ee = this.elements.get(i-1).clone(fenjiClass);  
		        	int q = z.getValue().indexOf("(");
		        	if( q >1) { //有函数名
		        		String func= z.getValue().substring(0, q);
		        		ee.setMode(func);
		        	}
		        	bw.getElist().add(ee);
				}
		     	rs.add(bw);
			}  
			return rs;
		} 
		// Without calls, plain per-class clones suffice.
		if(root && !MULTIPLE) { //公式：公式中有分级，但没有定义公共函数。
			for(Map br : fenjis) {
				String fenjiClass = (String)br.get("fundClass");
				RuleDefinition bw = this.clone(fenjiClass);
				rs.add(bw);
			}  
			return rs;
		}
		
		//公式中，没有指定分级。。
		boolean h = false;
		for(RuleElement  br : this.elements) {
			if(br.isHierarchical()) {
				h = true;
				break;
			}
		}

		// Operands are not hierarchical, so modes are set on this rule's own elements.
		if(MULTIPLE && !h) {
			for (int i= 1; i< items.size();i++) {
				Pair<String,String> z = items.get(i); 
	        	int q = z.getValue().indexOf("(");
	        	if( q>1) { //有函数名
	        		String func= z.getValue().substring(0, q);
	        		this.elements.get(i-1).setMode(func); 
	        	} 
			} 
		}

		
		//元素有分级信息，公式有公共函数。。
		if(MULTIPLE && h) { 
			//修改要素的概念相
			StringBuffer nr = new StringBuffer();				
			// Rewrites each call into a sum over classes. With two classes and element operator
			// "=", "[a]=sum([x])" becomes "[a]=([x]+[x])", the element's concept becomes
			// "[x_sum]", and it gains two "+" children, one per class segment. Items without a
			// call keep their operator plus text.
			for (int i= 0; i< items.size(); i++) {				
				Pair<String,String> z = items.get(i); 
	        	int q = z.getValue().indexOf("(");
	        	if(q>1) { //有函数符号，如 sum([cfid-pt:CaiGouFenJiFei])
	        		String ag = z.getValue();
		        	String sum4 = ag.substring(ag.indexOf("["), ag.lastIndexOf("]")+1);
		        	String conceptName = sum4.substring(1, 
		        			sum4.length() - 1);
		        	//概念后面加下划线和函数名
		        	conceptName+="_"+z.getValue().substring(0, q);
		        	String adsumTmpVar1 = "[" + conceptName + "]";
		        	RuleElement ee = this.elements.get(i-1);
	        		StringBuffer sumAllFenJiTxt = new StringBuffer();

	        		for(Map br : fenjis) {
		        		if (sumAllFenJiTxt.length() > 0) {
		        			sumAllFenJiTxt.append("+");
		        		}
		        		sumAllFenJiTxt.append(sum4);
						RuleElement clone = ee.clone((String)br.get("fundClass"));
						clone.setOperator("+");
						ee.getChildren().add(clone);	
		        	}

		        	String sumAllFenJiTxtx = sumAllFenJiTxt.toString();
		        	
		        	ee.setConcept(adsumTmpVar1);
		        	
					if(this.elements.isEmpty()) {
						nr.append("="); 
					} else {
						String op = this.elements.get(i-1).getOperator();
						nr.append(op);
					}
					nr.append("("+sumAllFenJiTxtx+")");
	        	} else {
	        		nr.append(z.getKey()).append(z.getValue());
	        	}
			}
			this.rule = nr.toString();
			rs.add(this);
			return  rs;
		}
		
		rs.add(this);
		return  rs;
	}
	

	/**
	 * Text between the first '[' and the last ']', so "sum([x])" gives "x".
	 */
	private String extractBracketContent(String eq ) {
		 return eq.substring(eq.indexOf("[")+1, eq.lastIndexOf("]"));
	}

	

	/**
	 * 把公式拆分为分量，括号内的分量作为子分量，并校验公式语法。
	 */
	public List<Pair<String,String>> split() {
		/**公式划分为 公式子分量*/
		List<Pair<String,String>> items = parseFormula(this.rule);
		// A top-level group like "([a]+[b])" is parsed again without its outer parentheses, and
		// its items become child items.
		for(Pair<String,String> eu : items) {
			if(eu.getValue().startsWith("(") && eu.getValue().endsWith(")") ) {
				String text = eu.getValue();
				String inner = text.substring(1, text.lastIndexOf(")"));
				List<Pair<String,String>> subItems = parseFormula(inner);
				for (Pair<String,String> rt : subItems) {
					eu.getChildren().add(rt);
				}
			}
		}
		
		// Each bracketed name, child names included, is bound to 1 so the formula can be evaluated
		// as a syntax check; the computed value is discarded.
		Map<String, Object> vars = new HashMap<String, Object>();
		for (int i = 0; i <items.size(); i++) {
			Pair<String, String> a = items.get(i);
			String c = a.getValue();
			String varName =  extractBracketContent(c);
			vars.put(varName,1);
			/*=-(    子分量  */
			if(!CollectionUtils.isEmpty(a.getChildren())) {
				for (Pair<String, String> bt : a.getChildren()) {
					String c2= bt.getValue();
					String childVarName =  extractBracketContent(c2);
					vars.put(childVarName,1);
				}
			}
			
		}
		
		String resultVar = extractBracketContent( items.get(0).getValue());
		
		 
		//估值
		try {
			// Any evaluation error becomes an IllegalStateException carrying the rule number.
			ExpressionUtils.evalExpression("autoCalculate",
					resultVar, this.rule, vars	);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("公式有语法错误，"+this.getNo());
		}
		return items;
	}
	
	
    /**
     * One pass with a bracket stack: text accumulates until a group opened at depth zero closes,
     * then becomes an item paired with the last top-level operator, or "" before any. Commas are
     * dropped, and closers are written to match the opener on the stack. "[a]=[b]+sum([c])" gives
     * ("","[a]"), ("=","[b]") and ("+","sum([c])"). An unclosed opener throws.
     */
    private List<Pair<String,String>> parseFormula(String ruleX) {
    	Stack<Character> stack = new Stack<Character>();
    	StringBuffer sb = new StringBuffer();
    	List<Pair<String,String>> ret = null;
		String operator = "";
    	
     	for (int i = 0; i < ruleX.length(); i++) {
			char ch = ruleX.charAt(i);
			
			if(ch == '[' || ch=='(') {
				stack.push(ch);
				sb.append(ch);
			}else if(ch == ']' || ch==')') {
				if(!stack.isEmpty()) {
					if('[' ==   stack.peek()) {
						sb.append("]");
					} else if('(' ==   stack.peek()) {
						sb.append(")");
					}
					stack.pop(); 
					if(stack.isEmpty()) {
						if(ret == null)
						ret = new ArrayList<Pair<String,String>>();
						Pair<String,String> z = new Pair<String,String>(operator, sb.toString());
						ret.add(z);
						sb.setLength(0);
					}
				} else {
					// A closer with nothing open is kept as text.
					sb.append(ch);
				}
			} else {
				if(stack.isEmpty() && (ch == '=' || ch == '+' || ch == '-' || ch == '*' || ch == '÷'  || ch == '%' || ch=='/' )) {
	  				operator = Character.toString(ch);
				} else  if(ch==',') {
					//函数多个参数逗号忽略
				} else {
					sb.append(ch);
				}
				  
			}
		}
     	
     	if(!stack.isEmpty()){
    		throw new IllegalStateException("公式有错，" + this.rule);
    	}
    	
    	return ret;
    }        

    
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
    private int priority;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	  

	/**
	 * Ascending priority, so priority 1 sorts before 3 and equal priorities give 0.
	 */
	@Override
	public int compareTo(RuleDefinition o) {
		if(this.getPriority() < o.getPriority())
			return -1;
		else if(this.getPriority() > o.getPriority())
			 return 1;
		else
			return 0;
	}


	public String getNo() {
		return no;
	}


	public void setNo(String no) {
		this.no = no;
	}
	
	
	private String parent;
	public String getParent() {
		return parent;
	}


	public void setParent(String parent) {
		this.parent = parent;
	}

}
