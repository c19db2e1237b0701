/*
 * Keeps a set of Renderables and forwards each rendering callback from one shared RenderExtension
 * to every registered renderable. Registration, removal and every forwarding loop synchronize on
 * the same lock. Pause, resume, separated updates and API-creation callbacks do nothing.
 */
package com.evvivo.architect.rendering.internal;

import com.evvivo.common.rendering.InternalRendering;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.rendering.RenderSettings;
import com.evvivo.common.rendering.internal.Renderable;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class RenderingManager implements InternalRendering {

  /**
   * Shared by the outer add/remove methods and the inner class's loops so the set is not changed
   * while it is being iterated.
   */
  private final Object lock = new Object();
  private final RenderExtension renderExtension = new RenderExtensionImpl();
  /**
   * A HashSet ignores a renderable added twice, and callbacks reach renderables in no fixed order.
   */
  private final Set<Renderable> renderables = new HashSet<Renderable>();

  public void addRenderable(Renderable renderable) {
    synchronized (lock) {
      renderables.add(renderable);
    }
  }

  public void removeRenderable(Renderable renderable) {
    synchronized (lock) {
      renderables.remove(renderable);
    }
  }

  @Override
  public RenderExtension provideRenderExtension() {
    return renderExtension;
  }

  @Override
  public void onRenderingApiInstanceCreated(RenderSettings.RenderingAPI renderingAPI) {
  }

  class RenderExtensionImpl implements RenderExtension {

    /**
     * Private, so only the enclosing manager creates the single instance it hands out.
     */
    private RenderExtensionImpl() {
    }

    @Override
    public void useSeparatedRenderAndLogicUpdates() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onUpdate() {
      // The lock is held for the whole loop, so adding or removing from another thread waits until
      // every onUpdate returns.
      synchronized (lock) {
        for (Renderable renderable : renderables) {
          renderable.onUpdate();
        }
      }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
      synchronized (lock) {
        for (Renderable renderable : renderables) {
          renderable.onDrawFrame();
        }
      }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
      synchronized (lock) {
        for (Renderable renderable : renderables) {
          renderable.onSurfaceCreated();
        }
      }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
      // Width and height are passed to each renderable unchanged.
      synchronized (lock) {
        for (Renderable renderable : renderables) {
          renderable.onSurfaceChanged(width, height);
        }
      }
    }
  }
}
