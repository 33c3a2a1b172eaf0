/*
 * Base for native functions called from AIR: call first checks that an argument array is present
 * and has exactly the declared length, then runs the subclass body. Any failure, a bad argument
 * list or anything the body throws, is logged, stored in ErrorMessagePool, and reported to
 * ActionScript as an OmoteErrorEvent status event whose level is the ID the pool returned. In
 * every failure case the runtime gets null back.
 */
package jp.zenvanex.OmotenashiANE.fre;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.zenvanex.OmotenashiANE.ErrorMessagePool;
import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * 関数の実装を持つためのAbstractClass.
 */
public abstract class AbstractFunction implements FREFunction {

    /**
     * 受け取る引数の数.
     */
    private final int mParamLength;

    /**
     *  エラーコード.
     */
    private static final String OMOTE_EVENT_CODE_ERROR = "OmoteErrorEvent";

    /**
     * 関数名.
     */
    private final String functionName;

    /**
     * constructor.
     */
    protected AbstractFunction(@IntRange(from = 0) final int paramLength, @NonNull final String functionName) {
        // Compared with args.length on every call; a function declared with 2 params rejects a
        // 3-element array.
        mParamLength = paramLength;
        this.functionName = functionName;
    }

    /**
     * ネイティブ関数の処理.
     * @param context   FREContext
     * @param args      引数
     * @return          処理結果
     */
    @Override
    public FREObject call(final FREContext context, final FREObject[] args) {

        // 関数定義
        @Nullable FREObject returnObject = null;

        // 引数のチェック
        if (!checkParams(context, args)) {
            // Null goes back to the runtime; the reason travels only in the error event sent just
            // before.
            return null;
        }

        try {
            returnObject = call(args);
        } catch (final Throwable throwable) { // 広めにExceptionをキャッチする
            OmoteLog.printStackTrace(throwable);
            final String msg = throwable.getMessage();
            sendErrorMessageToActionScript(context, msg == null ? "no message" : msg);
        }

        return returnObject;
    }

    /**
     * ネイティブ関数の処理内容.
     * @param args 引数
     * @return 返り値
     */
    @Nullable
    protected abstract FREObject call(@Nullable FREObject[] args) throws Exception;

    private void sendErrorMessageToActionScript(@NonNull final FREContext context, @Nullable final String msg) {
        // ログを出力
        OmoteLog.e((msg == null) ? "No Message" : msg);

        // The pool keeps the message text and returns an ID; only that ID is put in the event.
        final String uuid = ErrorMessagePool.getInstance().addErrorMessage(msg);
        OmoteLog.e("Error UUID:" + uuid);
        context.dispatchStatusEventAsync(OMOTE_EVENT_CODE_ERROR, uuid);
    }

    /**
     * 引数の数のチェック.
     * @param args 引数
     * @return true:正常, false:不正
     */
    private boolean checkParams(@NonNull final FREContext context, @Nullable final FREObject[] args) {
        if (args == null) {
            sendErrorMessageToActionScript(context, functionName + " Invalid parameter: parameter object is null.");
            return false;
        }
        // 引数の数のチェック(パラメータ数を間違えるのは呼び出し側の間違いの為、実行中断する)
        if (args.length != getLength()) {
            // E.g. functionName "foo", 2 expected and 3 passed gives "foo Invalid parameter
            // length(expected=2, actual=3)".
            sendErrorMessageToActionScript(context,
                    functionName + " Invalid parameter length(expected="
                            + getLength() + ", actual=" + args.length + ")");
            return false;
        }

        return true;
    }

    public int getLength() {
        return mParamLength;
    }

}
