/*
 * The class Flutter calls to start the plugin. It answers the method channel
 * "istat_kaltura_player": "create" makes a KalturaFlutterTexture from the whole argument map and
 * answers its texture id, "dispose" releases one by id. Textures get the attached Activity as
 * their context, so the keep-screen-on flag can reach its window, else the application context.
 * Detaching from the engine disposes every texture.
 */
package com.telnolin.kaltura_player;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class KalturaPlayerPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Keyed by each texture's own id, which create answers and dispose looks up.
     */
    private final Map<Long, KalturaFlutterTexture> textures = new HashMap<>();

    private FlutterPluginBinding pluginBinding;
    private MethodChannel methodChannel;
    private Activity activity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        pluginBinding = binding;
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "istat_kaltura_player");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Once the handler is cleared, later calls on "istat_kaltura_player" find no handler.
        methodChannel.setMethodCallHandler(null);
        // Each texture is disposed before the map is cleared, so every remaining texture is
        // disposed and not just dropped from the map.
        for (KalturaFlutterTexture texture : textures.values()) {
            texture.dispose();
        }
        textures.clear();
        pluginBinding = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Textures created while an Activity is held get it as their context.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A create between a config-change detach and the reattach gets the application context.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "create": {
                // pluginBinding must be set, so a create before onAttachedToEngine or after
                // onDetachedFromEngine throws NullPointerException.
                Context context = activity != null ? activity : pluginBinding.getApplicationContext();
                KalturaFlutterTexture texture = new KalturaFlutterTexture(
                        context,
                        pluginBinding.getTextureRegistry().createSurfaceTexture(),
                        (Map<String, Object>) call.arguments,
                        pluginBinding.getBinaryMessenger());
                textures.put(texture.getTextureId(), texture);
                result.success(texture.getTextureId());
                break;
            }
            case "dispose": {
                // The id is read as Number and widened to long so it matches the Long keys:
                // textureId=1 as an Integer finds key 1L. A missing textureId throws
                // NullPointerException.
                Number textureId = call.argument("textureId");
                KalturaFlutterTexture texture = textures.remove(textureId.longValue());
                if (texture != null) {
                    texture.dispose();
                }
                // Answers true whether or not a texture had that id, so disposing the same id
                // twice also answers true.
                result.success(true);
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
