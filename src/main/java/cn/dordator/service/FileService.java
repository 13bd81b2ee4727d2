/*
 * Empty Guice singleton; it declares no fields or methods.
 */
package cn.dordator.service;

import com.google.inject.Singleton;

@Singleton
public class FileService {
}
