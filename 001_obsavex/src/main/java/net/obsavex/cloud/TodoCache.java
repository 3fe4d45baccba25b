package net.obsavex.cloud;

//标记存在未进行缓存处理的代码
public @interface TodoCache {
	
}
