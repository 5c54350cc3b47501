/*
 * jpam: the native side of com.garnera.wrs.security.AAA.AAALinux. Checks a user's password
 * through PAM under the given service and returns the PAM result code (0 = success).
 */
#include <jni.h>
#include <security/pam_appl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct conv_data {
	const char *password;
	int debug;
};

/* Answers every password prompt with the password; libpam frees the answers. */
static int conversation(int count, const struct pam_message **msgs, struct pam_response **resp,
		void *appdata) {
	struct conv_data *data = appdata;
	struct pam_response *answers = calloc(count, sizeof(struct pam_response));
	int i;
	if (answers == NULL)
		return PAM_BUF_ERR;
	for (i = 0; i < count; i++) {
		switch (msgs[i]->msg_style) {
		case PAM_PROMPT_ECHO_OFF:
			answers[i].resp = strdup(data->password);
			break;
		case PAM_ERROR_MSG:
		case PAM_TEXT_INFO:
			if (data->debug)
				fprintf(stderr, "jpam: %s\n", msgs[i]->msg);
			break;
		default:
			break;
		}
	}
	*resp = answers;
	return PAM_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_garnera_wrs_security_AAA_AAALinux_authenticate(JNIEnv *env,
		jobject self, jstring serviceName, jstring userName, jstring pass, jboolean debug) {
	const char *service = (*env)->GetStringUTFChars(env, serviceName, NULL);
	const char *user = (*env)->GetStringUTFChars(env, userName, NULL);
	const char *password = (*env)->GetStringUTFChars(env, pass, NULL);
	struct conv_data data = { password, debug };
	struct pam_conv conv = { conversation, &data };
	pam_handle_t *handle = NULL;
	int rc = pam_start(service, user, &conv, &handle);
	if (rc == PAM_SUCCESS)
		rc = pam_authenticate(handle, 0);
	if (rc == PAM_SUCCESS)
		rc = pam_acct_mgmt(handle, 0);
	if (debug)
		fprintf(stderr, "jpam: service %s user %s: %s\n", service, user, pam_strerror(handle, rc));
	if (handle != NULL)
		pam_end(handle, rc);
	(*env)->ReleaseStringUTFChars(env, serviceName, service);
	(*env)->ReleaseStringUTFChars(env, userName, user);
	(*env)->ReleaseStringUTFChars(env, pass, password);
	return rc;
}
