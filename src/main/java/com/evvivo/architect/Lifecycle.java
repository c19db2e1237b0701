/*
 * Declares destroy, resume and pause calls for lifecycle-bound components.
 */
package com.evvivo.architect;

interface Lifecycle {

	public void destroy();

	public void resume();

	public void pause();

}
