package com.data;

/**
 * 代购任务的详细信息（列表元素类型）
 */
public class DemandDetailData {
}
