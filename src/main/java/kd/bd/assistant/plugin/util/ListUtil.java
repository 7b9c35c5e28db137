/*
 * Collection helpers: splitting a list into near-equal parts, set-based differences and
 * intersections, building a quoted comma-separated SQL value list, and turning nested lists into
 * object arrays with typed inner arrays.
 */
package kd.bd.assistant.plugin.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkInternal;

public class ListUtil {
	/**
	 * 将一个list均分成n份
	 */
	public static <T> List<List<T>> averageAssign(List<T> source, int n) {
		// n must be positive, since the divisions below throw on zero; the parts are subList views
		// of source, not copies.
		List<List<T>> result = new ArrayList<List<T>>(n);
		int remainder = source.size() % n;
		int number = source.size() / n;
		int offset = 0;// 偏移量
		for (int i = 0; i < n; i++) {
			List<T> value = null;
			// The first (size % n) parts get one extra element. For 10 items and n = 3, remainder
			// is 1 and number is 3, giving ranges [0,4), [4,7) and [7,10).
			if (remainder > 0) {
				value = source.subList(i * number + offset, (i + 1) * number + offset + 1);
				remainder--;
				offset++;
			} else {
				value = source.subList(i * number + offset, (i + 1) * number + offset);
			}
			result.add(value);

		}
		return result;
	}

	/**
	 * 列表差集
	 */
	@SdkInternal
	public static <T> List<T> removeAll(List<T> source, List<T> destination) {
		if (null == source || source.isEmpty()) {
			source = new ArrayList<>();
		}
		if (null == destination || destination.isEmpty()) {
			destination = new ArrayList<>();
		}
		// Both inputs pass through HashSet, so duplicates collapse and the result order is
		// unrelated to the order of source.
		Set<T> diffSet = Sets.difference(new HashSet<T>(source), new HashSet<T>(destination));
		List<T> result = new LinkedList<T>();
		for (T t : diffSet) {
			result.add(t);
		}
		return result;
	}
	/**
	 * 集合差集
	 */
	@SdkInternal
	public static <T> Set<T> removeAll(Set<T> source, Set<T> destination) {
		if (null == source || source.isEmpty()) {
			source = new HashSet<>();
		}
		if (null == destination || destination.isEmpty()) {
			destination = new HashSet<>();
		}
		// Sets.difference is a live view, so its elements are copied into a new HashSet to detach
		// the result from the inputs.
		Set<T> diffSet =  Sets.difference(source, destination);
		Set<T> result = new HashSet<T>();
		for (T t : diffSet) {
			result.add(t);
		}
		return result;
	}
	/**
	 * 类似 'value1','value2',...
	 */
	@SdkInternal
	public static String getSqlList(Collection<?> array) {
		// Null or empty input gives an empty string, not "''".
		if (CollectionUtils.isEmpty(array)) {
			return "";
		}
		boolean first = true;
		StringBuilder sqlList = new StringBuilder();
		for (Object one : array) {
			// 单引号转义，防止SQL注入
			String value = String.valueOf(one).replace("'", "''");
			if (first) {
				first = false;
				// For example, [a, o'b] becomes 'a','o''b'.
				sqlList.append('\'').append(value).append('\'');
			} else {
				sqlList.append(',').append('\'').append(value).append('\'');
			}
		}
		return sqlList.toString();
	}

	/**
	 * 将List<List<Object>>转为List<Object[]>，内层的列表元素转成对应类型的数组
	 */
	@SdkInternal
	public static List<Object[]> listListObj2ListObjArr(List<List<Object>> paramList) {
		List<Object[]> list = new ArrayList<>(10);
		Object[] obj = null;
		for (int i = 0; i < paramList.size(); i++) {
			List<Object> one = paramList.get(i);
			// Null or empty inner lists are skipped entirely, so the output can be shorter than
			// paramList.
			if (null != one && !one.isEmpty()) {
				int size = one.size();
				obj = new Object[size];
				for (int j = 0; j < size; j++) {
					Object innerOne = one.get(j);
					if (!(innerOne instanceof List)) {
						obj[j] = innerOne;
					} else {
						if (null == innerOne) {
							obj[j] = null;
						} else {
							List<Object> objects = (List<Object>) innerOne;
							if (0 == objects.size()) {
								obj[j] = null;
							} else {
								// The element type is chosen from the first element only; a nested
								// list whose first element is not an Integer, Long or String
								// leaves obj[j] null.
								Object firstElement = objects.get(0);
								if (firstElement instanceof Integer) {
									// 转成array
									obj[j] = convertListToArray(objects, Integer.class);
								} else if (firstElement instanceof Long) {
									// 转成array
									obj[j] = convertListToArray(objects, Long.class);
								} else if (firstElement instanceof String) {
									// 转成array
									obj[j] = convertListToArray(objects, String.class);
								}
							}
						}
					}
				}
				list.add(obj);
			}
		}
		return list;
	}

	/**
	 * Elements that are not instances of componentType are dropped, so the array can be shorter
	 * than the list.
	 */
	private static <T> T[] convertListToArray(List<Object> list, Class<T> componentType) {
		List<T> typedList = new ArrayList<>();
		for (Object obj : list) {
			if (componentType.isInstance(obj)) {
				typedList.add(componentType.cast(obj));
			}
		}
		return typedList.toArray((T[]) Array.newInstance(componentType, 0));
	}

	public static <E> HashSet<E> newHashSet(E... elements) {
		return Sets.newHashSet(elements);
	}

	public static <E> ArrayList<E> newArrayList(E... elements) {
		return Lists.newArrayList(elements);
	}

	@SdkInternal
	public static <T> Set<T> intersection(Set<T> source, Set<T> destination) {
		if (null == source || source.isEmpty()) {
			source = new HashSet<>(0);
		}
		if (null == destination || destination.isEmpty()) {
			destination = new HashSet<>(0);
		}
		// Sets.intersection returns an unmodifiable view backed by the two sets, so later changes
		// to them show through.
		return Sets.intersection(source, destination);
	}
}
