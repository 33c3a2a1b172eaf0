/*
 * Base AIR extension context whose getFunctions runs the subclass's initialize step and then
 * returns the subclass's map of functions for ActionScript to call.
 */
package jp.zenvanex.OmotenashiANE.fre;

import androidx.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.Map;

public abstract class AbstractContext extends FREContext {

    /**
     * 関数のコンテキスト初期化処理.
     */
    @Override
    @NonNull
    public Map<String, FREFunction> getFunctions() {

        // Runs first, so whatever it sets up is ready before getFunc builds the map.
        initialize();

        // AIRから呼び出される関数を定義
        return getFunc();
    }

    /**
     * ActionScriptから関数を呼び出すためのMapを生成.
     */
    @NonNull
    protected abstract Map<String, FREFunction> getFunc();

    /**
     * getFunctions の前に行う初期化処理.
     */
    protected abstract void initialize();

    @Override
    public void dispose() { }

}
