/*
 * Wraps an int priority in an immutable value object. The two presets are shared constants, and
 * PRIORITY_FROM_VALUE builds an instance for any other number. Equality and hashing depend only on
 * the wrapped value, so a preset and a factory-made instance holding the same number compare
 * equal.
 */
package jp.zenvanex.omotenashi.push;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ローカルプッシュ通知の優先度を表す。<br>
 * プリセット済の{@link #PRIORITY_HIGH},{@link #PRIORITY_NORMAL}以外を使う場合は
 * {@link #PRIORITY_FROM_VALUE(int)}を使用する。
 */
public class LocalNotificationPriority {
    @IntDef({
            PRIORITY_VALUE_HIGH,
            PRIORITY_VALUE_NORMAL
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority{}

    /**
     * 優先度:高を表す
     */
    public static final int PRIORITY_VALUE_HIGH = 1;

    /**
     * 優先度:通常を表す
     */
    public static final int PRIORITY_VALUE_NORMAL = 2;

    /**
     * 優先度:高を表す
     */
    public static final LocalNotificationPriority PRIORITY_HIGH = new LocalNotificationPriority(PRIORITY_VALUE_HIGH);

    /**
     * 優先度:通常を表す
     */
    public static final LocalNotificationPriority PRIORITY_NORMAL = new LocalNotificationPriority(PRIORITY_VALUE_NORMAL);

    /**
     * プライオリティ値から{@link LocalNotificationPriority}を生成
     * @param priority Priority情報
     * @return Priority
     */
    public static LocalNotificationPriority PRIORITY_FROM_VALUE(int priority) {
        // Accepts any int, not just the IntDef values, and returns a new object on each call.
        return new LocalNotificationPriority(priority);
    }

    private final int mPriority;

    private LocalNotificationPriority(int priority) {
        mPriority = priority;
    }

    public int getPriorityValue() {
        return mPriority;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        LocalNotificationPriority other = (LocalNotificationPriority) obj;
        if (this == other) {
            return true;
        }
        // other has the static type LocalNotificationPriority, so this call binds to the overload
        // below and compares values rather than recursing.
        return this.equals(other);
    }

    public boolean equals(@Nullable LocalNotificationPriority obj) {
        if (obj == null) {
            return false;
        }
        return this.getPriorityValue() == obj.getPriorityValue();
    }

    @Override
    public int hashCode() {
        // Using the value itself keeps hashCode consistent with the value-based equals.
        return mPriority;
    }
}
