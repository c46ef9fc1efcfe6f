package cn.uc.paysdk.dexloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import cn.uc.paysdk.SdkListener;
import cn.uc.paysdk.resource.ResourceCache;
import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.utils.VersionUtil;
import cn.uc.paysdk.util.DeviceUtil;
import cn.uc.paysdk.util.OdexVerifier;
import cn.uc.paysdk.util.SdkLogger;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.log.Logger;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class DexLoader {

	private static final String TAG = "DexLoader";

	private static final String ENTRY_XML_NAME = "entry.xml";
	/**
	 * Caps retries: reloadCount starts at 0 in the constructor and is only ever increased, so one
	 * instance retries createDispatchers at most once in its whole life; a fresh count needs
	 * destroy and a new getInstance2.
	 */
	private static final int MAX_RETRY = 1;
	private static final String ODEX_DIR_NAME = "odex";
	private static final String JARS_DIR_NAME = "jars";
	private static final String APK_DIR_NAME = "apk";
	private static final String ROOT_DIR_NAME = "UCPaySDK";

	private static DexLoader instance = null;

	private String entryXmlPath;
	private String jarDir; // 释放jar的目录
	private String odexDir; // 解释后的文件保存目录
	private String assetJarDir; // asset目录中jar的存放目录
	private Context context = null;
	private AssetManager assets = null;
	private HashMap<Commands, String> commandEntries = null; // 命令对应模块
	private LinkedHashMap<String, EntryXmlParser.ModuleEntry> moduleEntries = null; // 模块配置信息
	private HashMap<String, IDispatcher> dispatchersByName = null; // 实例名称对应的实例
	private HashMap<Commands, IDispatcher> dispatchersByCommand = null; // 命令对应的实例
	private int reloadCount = 0; // 加载重试计数器
	private int spaceRequiredMb = 2;
	/**
	 * Set true only at the end of a complete createDispatchers pass and cleared by reset; both
	 * getters return null while it is false.
	 */
	private boolean loaded = false; // 是否加载完成
	/**
	 * Becomes true once clearResources has wiped the extracted files, is never set back to false,
	 * and is passed to OdexVerifier.verify for every module.
	 */
	private boolean resourcesReset = false; // 资源是否重置

	public synchronized static DexLoader getInstance2() {
		if (instance == null)
			instance = new DexLoader();
		return instance;
	}

	public synchronized static void destroy() {
		if (instance != null) {
			instance.reset();
		}
		instance = null;
	}

	private DexLoader() {
		reloadCount = 0;
		initContext();
	}

	/**
	 * Returns false and leaves every path unset when CommonVars.context is null; the constructor
	 * ignores that result, so createDispatchers calls this again and stops if it still fails.
	 * DexClassLoader writes optimized output into the odex directory created here.
	 */
	public boolean initContext() {
		boolean result = false;
		if (CommonVars.context != null) {
			context = CommonVars.context.getApplicationContext();
			assets = context.getAssets();
			odexDir = context.getFilesDir() + File.separator + ROOT_DIR_NAME + File.separator + JARS_DIR_NAME
					+ File.separator + ODEX_DIR_NAME;

			File f = new File(odexDir);
			if (!f.exists()) {
				f.mkdirs();
			}
			assetJarDir = ROOT_DIR_NAME + File.separator + JARS_DIR_NAME + File.separator;
			SdkLogger.debug(TAG, "init");
			result = true;
		} else {
			SdkLogger.debug(TAG, "noinit");
		}
		return result;
	}

	/**
	 * Whether or not a release tag is cached, jarDir resolves to <filesDir>/UCPaySDK/jars; the tag
	 * only changes the debug message. resolveEntryXmlPath must run after this.
	 */
	private void updateJarPath() {
		if (TextUtils.isEmpty(ResourceCache.getReleaseTag())) {
			jarDir = context.getFilesDir().getAbsolutePath() + File.separator + ROOT_DIR_NAME + File.separator
					+ JARS_DIR_NAME;
			SdkLogger.debug("setJarPath", "使用目录jar->" + jarDir);
		} else {
			jarDir = context.getFilesDir().getAbsolutePath() + File.separator + ROOT_DIR_NAME + File.separator
					+ JARS_DIR_NAME;
			SdkLogger.debug("setJarPath", "使用资源目录jar->" + jarDir);
		}
	}

	/**
	 * 清除已释放的jar与odex文件
	 */
	private void clearResources(boolean forceReset) {
		SdkLogger.debug("clearRexData", "资源需要重置");
		ResourceCache.setReleaseTag("");

		updateJarPath();
		resolveEntryXmlPath();

		File jarDirectory = new File(jarDir);
		if (jarDirectory != null) {
			if (jarDirectory.exists()) {
				File[] files = jarDirectory.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile()) {
							file.delete();
						}
					}
				}
			} else {
				jarDirectory.mkdirs();
			}
		}

		File odexDirectory = new File(odexDir);
		if (odexDirectory != null) {
			if (odexDirectory.exists()) {
				File[] files = odexDirectory.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile()) {
							file.delete();
						}
					}
				}
			} else {
				odexDirectory.mkdirs();
			}
		}

		resourcesReset = true;
	}

	/**
	 * Parses entry.xml again and replaces the command map, module map and space requirement; it
	 * never returns false, so failures surface as exceptions.
	 */
	private boolean loadEntryConfig() throws IOException, XmlPullParserException {
		EntryXmlParser entryXmlParser = new EntryXmlParser();
		entryXmlParser.parse(entryXmlPath);
		commandEntries = entryXmlParser.getCommandModules();
		moduleEntries = entryXmlParser.getModules();
		spaceRequiredMb = entryXmlParser.getRequiredSpaceMb();
		return true;
	}

	/**
	 * entry.xml缺失或版本低于当前版本时需要重新释放资源
	 * 
	 * @return
	 */
	private boolean needsResourceRelease() {
		boolean result = false;
		File file = new File(entryXmlPath);
		if (!file.exists() || file.length() == 0) {
			result = true;
		}
		if (result) {
			if (TextUtils.isEmpty(ResourceCache.getReleaseTag())) {
				SdkLogger.debug("needResetUI", "没有进行过资源释放");
			} else {
				SdkLogger.error("needResetUI", "已释放的资源文件中缺少" + ENTRY_XML_NAME + "文件");
			}
		} else {
			try {
				EntryXmlParser entryXmlParser = new EntryXmlParser();
				entryXmlParser.parse(entryXmlPath);
				String xmlVersion = entryXmlParser.getVersion();
				SdkLogger.debug("needResetUI", "xml_ver:" + xmlVersion + " dexloader_ver:7.0.2.7 ");
				result = VersionUtil.versionCompare(xmlVersion, "7.0.2.7") >= 0 ? result : true;
			} catch (XmlPullParserException e) {
				Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
				SdkLogger.error("needResetUI", "entry.xml文件XML解析错误!");
			} catch (Throwable e) {
				Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
				SdkLogger.error("needResetUI", "entry.xml文件XML读取错误!");
			}
		}
		return result;
	}

	/**
	 * 释放模块配置xml文件并加载
	 * 
	 * @return
	 */
	private boolean extractEntryXml() {
		boolean result = false;
		InputStream in = null;
		FileOutputStream out = null;
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int count = 0;

		SdkLogger.debug("releaseXml", "==releaseXML==");

		if (DeviceUtil.hasEnoughSpace(CommonVars.context, 1)) {
			try {
				String path = assetJarDir + ENTRY_XML_NAME;
				in = assets.open(path);
				File f = new File(entryXmlPath);
				f.createNewFile();
				out = new FileOutputStream(f);
				// read returns -1 at end of stream; testing > 0 also ends the loop on a zero-byte
				// read.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				in.close();
				out.close();
				result = true;
			} catch (IOException e) {
				Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
				SdkLogger.error("releaseXml", "读取" + ENTRY_XML_NAME + "配置文件失败!");
			} catch (RuntimeException e) {
				Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
				e.printStackTrace();
			} finally {
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
				}
			}
		} else {
			Logger.markError("init", "init.module_no_space", CommonVars.GAME_ID);
			SdkLogger.warn("releaseXml", "内存不足，释放xml配置文件失败!");
		}

		return result;
	}

	/**
	 * Depends on jarDir, so updateJarPath must run first; otherwise Java string concatenation
	 * yields a path starting with "null".
	 */
	private void resolveEntryXmlPath() {
		entryXmlPath = this.jarDir + File.separator + ENTRY_XML_NAME;
	}

	/**
	 * 重置释放资源与加载资源
	 * 
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private boolean prepareResources() throws IOException, XmlPullParserException {
		boolean result = false;

		resolveEntryXmlPath();

		if (needsResourceRelease()) {
			clearResources(false);
			if (extractEntryXml()) {
				if (loadEntryConfig()) {
					result = extractJars();
				}
			}

		} else {
			result = loadEntryConfig();
		}
		return result;
	}

	/**
	 * Copies each module's entryJar, in entry.xml order, into jarDir, so moduleEntries must be
	 * loaded first. The first IOException or RuntimeException stops the loop and returns false;
	 * jars already copied stay until the next clearResources.
	 */
	private boolean extractJars() {
		InputStream in = null;
		FileOutputStream out = null;
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int count = 0;
		boolean isSuccess = true;

		SdkLogger.debug("releaseJar", "==releaseJar==");
		if (!DeviceUtil.hasEnoughSpace(CommonVars.context, spaceRequiredMb)) {
			Logger.markError("init", "init.module_no_space", CommonVars.GAME_ID);
			SdkLogger.warn("releaseJar", String.format("内存不足%dm，释放jar失败", spaceRequiredMb));
			return false;
		}

		for (String key : moduleEntries.keySet()) {
			String entryJarName = moduleEntries.get(key).entryJar;
			try {

				String path = assetJarDir + entryJarName;
				in = assets.open(path);
				File file = new File(jarDir + File.separator + entryJarName);
				file.createNewFile();
				out = new FileOutputStream(file);
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				in.close();
				out.close();
			} catch (IOException e) {
				Logger.markError("init", "init.module_file_no_exist", CommonVars.GAME_ID);
				SdkLogger.error("releaseJar", "找不到对应的Jar包,释放失败");
				isSuccess = false;
				break;
			} catch (RuntimeException e) {
				isSuccess = false;
				Logger.markError("init", "init.module_release_failed", CommonVars.GAME_ID);
				e.printStackTrace();
				break;
			} finally {
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
				}
			}
		}
		return isSuccess;
	}

	public ClassLoader createClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
		return new DexClassLoader(dexPath, // DexPath
				optimizedDirectory, // OptimizedDirectory
				librarySearchPath, // LibrarySearchPath
				parent); // Parent
	}

	@SuppressLint("NewApi")
	public Map<Commands, IDispatcher> createDispatchers() {
		SdkLogger.debug("creator", "==creator==");
		Map<Commands, IDispatcher> dispatchers = null;

		if (loaded && dispatchersByCommand != null) {
			dispatchers = dispatchersByCommand;
			SdkLogger.debug("creator", "jar包已经加载成功");
		} else {
			if (!initContext()) {
				dispatchers = null;
				SdkLogger.warn(TAG, "DexLoader初始化失败");
			} else {
				SdkLogger.debug(TAG, "DexLoader初始化成功");
				reset();
				dispatchersByCommand = new HashMap<Commands, IDispatcher>();
				updateJarPath();
				try {
					if (prepareResources()) {
						dispatchersByName = new HashMap<String, IDispatcher>();
						ClassLoader currentClassLoader = null;
						EntryXmlParser.ModuleEntry moduleEntry = null;
						// Each module's loader takes the previous module's loader as parent, the
						// first using the app's, so a module can resolve classes from modules
						// listed before it but not after.
						for (String moduleName : moduleEntries.keySet()) {
							moduleEntry = moduleEntries.get(moduleName);
							String entryClass = moduleEntry.entryClass; // 各模块入口类
							final String entryJar = moduleEntry.entryJar;
							// For example entryJar pay.jar gives odexName pay.dex and apkName
							// pay.apk; an entry pay.apk gives pay.dex and leaves apkName as
							// pay.apk.
							final String odexName = entryJar.replace(".jar", ".dex").replace(".apk", ".dex");
							final String apkName = entryJar.replace(".jar", ".apk");
							SdkLogger.debug("creator", "entryClass:" + entryClass + " entryjar:" + entryJar + " coreName:" + moduleName + " ");
							currentClassLoader = createClassLoader(jarDir + File.separator + entryJar,
									odexDir,
									null,
									(currentClassLoader == null ? context.getClassLoader() : currentClassLoader));
							Class<?> clazz = currentClassLoader.loadClass(entryClass);
							String dexPath = odexDir + File.separator + odexName;
							// Verification runs only when an optimized file exists with nonzero
							// length; a failed check abandons the loop and returns whatever
							// retryCreate produces.
							if (new File(dexPath).length() > 0) {
								if (!OdexVerifier.verify(dexPath, moduleName, resourcesReset)) {
									Logger.markError("init", "init.module_md5_error", CommonVars.GAME_ID);
									SdkLogger.error("creator", "validate odex maybe modify or load occur error!");
									return retryCreate();
								}
							}
							// 保存apk文件路径
							ResourceCache.saveApkPath(jarDir + File.separator + apkName);
							// 调用getInstance()取得实例
							Object dispatcher = clazz.getMethod("getInstance").invoke(null);
							dispatchersByName.put(moduleName, (IDispatcher) dispatcher);
						}

						// Every command in entry.xml must name a loaded module; one unknown name
						// throws ClassNotFoundException, handled like a missing entry class and
						// retried. A module mapped to a null dispatcher is skipped.
						for (Commands command : commandEntries.keySet()) {
							String name = commandEntries.get(command);
							if (dispatchersByName.containsKey(name)) {
								IDispatcher dispatcher = dispatchersByName.get(name);
								if (dispatcher != null) {
									dispatchersByCommand.put(command, dispatcher);
								}
							} else {
								// 找不到命令对应的模块实例,视为加载jar包失败
								throw new ClassNotFoundException();
							}
						}

						// register runs only after the command map is complete, so every module
						// receives the full map of all modules' commands.
						Iterator<String> i = dispatchersByName.keySet().iterator();
						while (i.hasNext()) {
							dispatchersByName.get(i.next()).register(context, "7.0.2.7", SdkListener.getSdkListener(), dispatchersByCommand);
						}

						loaded = true;
						return dispatchersByCommand;
					}
					return dispatchers;
				} catch (ClassNotFoundException e) {
					Logger.markError("init", "init.module_not_find_entry", CommonVars.GAME_ID);
					SdkLogger.error("creator", 5021, "找不到对应jar包入口类");
				} catch (IllegalAccessException e) {
					Logger.markError("init", "init.module_instance_failure", CommonVars.GAME_ID);
					SdkLogger.error("creator", 5022, "创建jar入口类实例失败");
				} catch (IOException e) {
					Logger.markError("init", "init.module_file_no_exist", CommonVars.GAME_ID);
					SdkLogger.error("creator", 5022, e.getMessage());
				} catch (XmlPullParserException e) {
					Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
					SdkLogger.error("creator", 5022, e.getMessage());
				} catch (InvocationTargetException e) {
					SdkLogger.error("creator", 5023, "入口类实例化错误,配置文件错误?");
				} catch (NoSuchMethodException e) {
					Logger.markError("init", "init.module_not_find_entry", CommonVars.GAME_ID);
					SdkLogger.error("creator", 5024, "找不到入口实例方法 getInstance()");
				} catch (Throwable t) {
					t.printStackTrace();
				}
				loaded = false;
				dispatchers = retryCreate();
			}
		}
		return dispatchers;
	}

	/**
	 * 清空以前的IDispatcher信息并重新release解析
	 * 
	 * @return
	 */
	private Map<Commands, IDispatcher> retryCreate() {
		reset();
		clearResources(false);
		if (reloadCount < MAX_RETRY) {
			reloadCount += 1;
			return createDispatchers();
		} else {
			SdkLogger.error("reCreate", 5025, String.format("达到最大动态加载重试次数：%s,异常停止", MAX_RETRY));
			return null;
		}
	}

	private void reset() {
		loaded = false;

		if (dispatchersByName != null) {
			dispatchersByName.clear();
			dispatchersByName = null;
		}
		if (dispatchersByCommand != null) {
			dispatchersByCommand.clear();
			dispatchersByCommand = null;
		}

		SdkLogger.debug(TAG, "重置Dexloader(重置内部变量而不重新release jar包)!");
	}

	/**
	 * The loaded check keeps dispatchersByName non-null here, since reset nulls the maps and
	 * clears loaded together; modules absent from entry.xml give null.
	 */
	public IDispatcher getDispatcherByName(String moduleName) {
		return (loaded && moduleEntries != null && moduleEntries.containsKey(moduleName))
				? dispatchersByName.get(moduleName)
				: null;
	}

	public IDispatcher getDispatcherByCommand(final Commands command) {
		return (loaded && dispatchersByCommand != null && dispatchersByCommand.containsKey(command))
				? dispatchersByCommand.get(command)
				: null;
	}
}
