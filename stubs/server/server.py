#!/usr/bin/env python3
"""Stub of the app's server and of the outside services the app calls (badges, barcode
look-ups, images, feed, book, location database). It keeps real state in memory, seeded from
seed.json at start. Standard library only.

App methods: POST/GET http://<host>/a/api/<method>, body = JSON object. A refusal is an HTTP 4xx
reply with {"error": text}; 5xx means the server failed. Replies to a member's calls carry the
member's record (qPointValue, defaultLanguage, ...), never a "license" object.

Start: python3 stubs/server/server.py [--seed FILE] [--port 80] [--https-port 443]
"""
import argparse, atexit, hashlib, io, json, os, re, shutil, signal, sqlite3, ssl, struct, subprocess, sys
import tempfile, threading, zipfile, zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
API = 'surveyanalytics.welnebex.'
LOCK = threading.Lock()
S = {}  # state


class Refused(Exception):
	def __init__(self, text, status=400):
		Exception.__init__(self, text)
		self.status = status


def now():
	d = datetime.now()
	return d.strftime('%Y-%m-%d %H:%M:%S.') + str(d.microsecond // 100000)


def hosts():
	with open(os.path.join(HERE, 'hosts')) as f:
		return [n for line in f if not line.startswith('#') for n in line.split()[1:]]


# ---- seed ----

def expand_survey(sv):
	"""Fills in the derived ids and the question/answer objects of a seed survey."""
	out = {k: v for k, v in sv.items() if k not in ('id', 'panelID', 'location', 'qPointValue')}
	out['surveyID'] = sv['id']
	out.setdefault('logic', '')
	out.setdefault('languageId', 0)
	out.setdefault('campaignBatchID', 0)
	out.setdefault('logoURL', 'http://api.welnebex.example/images/survey%d.png' % sv['id'])
	out['surveyURL'] = 'http://api.welnebex.example/pages/survey%d.html' % sv['id']
	out['reportURL'] = 'http://api.welnebex.example/pages/report%d.html' % sv['id']
	secs = []
	for n, sec in enumerate(sv['sections'], 1):
		sid = sv['id'] * 100 + n
		s = {k: v for k, v in sec.items() if k not in ('answers', 'questions')}
		s.update(sectionID=sid, subtype=sec.get('subtype', ''))
		s.setdefault('title', '')
		s.setdefault('required', False)
		qs = sec.get('questions') or [{'text': sec.get('text', '')}]
		s['questions'] = []
		for qn, q in enumerate(qs, 1):
			q = {'text': q} if isinstance(q, str) else dict(q)
			q['id'] = sid * 100 + qn
			q.setdefault('required', s['required'])
			ans = q.get('answers', sec.get('answers', []))
			q['answers'] = [dict({'text': a} if isinstance(a, str) else a, id=q['id'] * 100 + an)
					for an, a in enumerate(ans, 1)]
			s['questions'].append(q)
		secs.append(s)
	out['sections'] = secs
	return out


def load(path):
	with open(path, encoding='utf-8') as f:
		seed = json.load(f)
	S.clear()
	S.update(seed)
	S['members'] = {m['id']: dict({'needsProfileUpdate': True, 'defaultLanguage': -1, 'qPointValue': 0,
			'panels': [], 'badges': [], 'history': {}, 'profile': {}, 'diary': [], 'unlocked': [],
			'started': [], 'partial': {}, 'answers': {}, 'devices': [], 'passiveData': [],
			'invitations': [], 'redemptions': []}, **m) for m in seed['members']}
	S['surveys'] = {sv['id']: sv for sv in seed['surveys']}
	S['defs'] = {sv['id']: expand_survey(sv) for sv in seed['surveys']}
	S['topics'] = {t['id']: t for t in seed['topics']}
	for p in S['profile']:
		p['answers'] = [{'id': p['id'] * 100 + n, 'text': t} for n, t in enumerate(p.get('answers', []), 1)]
	ids = [m['id'] for m in seed['members']] + [1000]
	S['next'] = max(ids) + 1
	S['nextPost'] = 1000
	S['dbStamp'] = datetime.now().strftime('%Y%m%d%H%M%S')


def next_post():
	S['nextPost'] += 1
	return S['nextPost']


# ---- helpers ----

def record(m):
	"""The member's record: the user keys the app applies after each call."""
	freq = m.get('passiveUpdateFrequency', 120)
	return {'firstname': m.get('firstname', ''), 'lastname': m.get('lastname', ''),
		'emailAddress': m['emailAddress'], 'qPointValue': m['qPointValue'],
		'needsProfileUpdate': m['needsProfileUpdate'], 'defaultLanguage': m['defaultLanguage'],
		'IdeaScaleTokenUrl': m.get('IdeaScaleTokenUrl', ''),
		'PassiveUpdateFrequency': freq}


def member(req):
	m = S['members'].get(req.get('panelMemberID', req.get('panelMemberId')))
	if m is None:
		raise Refused('Unknown member. Please sign in again.', 403)
	return m


def find_email(email):
	for m in S['members'].values():
		if m['emailAddress'].lower() == (email or '').lower():
			return m
	return None


def text_of(req, key, what):
	t = (req.get(key) or '').strip()
	if not t:
		raise Refused('Please enter %s.' % what)
	return t


def available(m):
	out = []
	for sid, sv in S['surveys'].items():
		if sv['panelID'] in m['panels'] and str(sid) not in m['history'] \
				and (not sv.get('location') or sid in m['unlocked']):
			out.append(dict(S['defs'][sid], invitationID=m['id'] * 1000 + sid))
	return out


def history(m):
	return [dict(S['defs'][int(sid)], invitationID=m['id'] * 1000 + int(sid), completedDate=d)
		for sid, d in m['history'].items()]


def panel_json(p):
	return {k: p[k] for k in ('id', 'title', 'name', 'mobileLogoURL', 'largeMobileLogoURL', 'links')}


def responses_in(obj, found):
	"""Collects every {parentId, answerIds...} object inside a submitted payload."""
	if isinstance(obj, dict):
		if 'parentId' in obj:
			found.append(obj)
		for v in obj.values():
			responses_in(v, found)
	elif isinstance(obj, list):
		for v in obj:
			responses_in(v, found)
	return found


# ---- methods: each takes the request object and returns the reply object ----

def register(req):
	email = text_of(req, 'emailAddress', 'your e-mail address')
	password = text_of(req, 'password', 'a password')
	m = find_email(email)
	if m is not None:
		if m['password'] != password:
			raise Refused('This e-mail address is already registered.', 409)
	else:
		m = {'id': S['next'], 'emailAddress': email, 'password': password,
			'firstname': req.get('firstname') or '', 'lastname': req.get('lastname') or '',
			'qPointValue': 0, 'needsProfileUpdate': True, 'defaultLanguage': -1,
			'panels': [p['id'] for p in S['panels'] if p.get('primary')], 'badges': [], 'history': {},
			'profile': {}, 'diary': [], 'unlocked': [], 'started': [], 'partial': {}, 'answers': {},
			'devices': [], 'passiveData': [], 'invitations': [], 'redemptions': []}
		S['next'] += 1
		S['members'][m['id']] = m
	m['termsOfService'] = req.get('termsOfService', 0)
	m['source'] = req.get('source')
	return dict(record(m), id=m['id'])


def login(req):
	m = find_email(req.get('emailAddress'))
	if m is None or m['password'] != req.get('password'):
		raise Refused('The e-mail address or password is incorrect.', 403)
	return dict(record(m), id=m['id'])


def license_info(req):
	raise Refused('No licence is available.', 403)


def update_member(req):
	m = member(req)
	if 'defaultLanguage' in req:
		m['defaultLanguage'] = int(req['defaultLanguage'])
	return {}


def surveys(req):
	m = member(req)
	return {'surveys': available(m), 'history': history(m)}


def start(req):
	m = member(req)
	if req.get('surveyID') not in S['surveys']:
		raise Refused('Unknown survey.', 404)
	m['started'].append({'surveyID': req['surveyID'], 'invitationID': req.get('invitationID'), 'date': now()})
	return {}


def submit(req):
	m = member(req)
	sid = req.get('surveyID')
	if sid not in S['surveys']:
		raise Refused('Unknown survey.', 404)
	if req.get('partial') or 'sectionIndex' in req:
		m['partial'][sid] = req
		return {}
	if str(sid) not in m['history']:  # a replayed final submit credits nothing more
		m['history'][str(sid)] = now()
		m['answers'][sid] = req
		m['partial'].pop(sid, None)
		m['qPointValue'] += S['surveys'][sid].get('qPointValue', 0)
	return {}


def charts(req):
	member(req)
	sid = req.get('surveyID')
	if sid not in S['defs']:
		raise Refused('Unknown survey.', 404)
	counts = {}
	for m in S['members'].values():
		for r in responses_in(m['answers'].get(sid), []):
			for a in r.get('answerIds') or []:
				counts[a] = counts.get(a, 0) + 1
	out = []
	for sec in S['defs'][sid]['sections']:
		for q in sec['questions']:
			if q['answers']:
				out.append({'questionID': q['id'], 'title': q['text'], 'data':
					[{'answerID': a['id'], 'label': a['text'], 'count': counts.get(a['id'], 0)} for a in q['answers']]})
	return {'charts': out}


def hyper_fields(req):
	member(req)
	return {'locationSurveyDBTimestamp': S['dbStamp'], 'triggers': S['triggers']}


def unlock(m, group):
	if group is None:
		raise Refused('Unknown location.', 404)
	if group['surveyID'] not in m['unlocked']:
		m['unlocked'].append(group['surveyID'])
	return {}


def start_location(req):
	m = member(req)
	g = [g for g in S['locations']['groups'] if g['id'] == req.get('locationGroupID')]
	return unlock(m, g[0] if g else None)


def start_ud_location(req):
	m = member(req)
	g = [g for g in S['locations']['groups'] if g['locationSurveyID'] == req.get('locationSurveyID')]
	return unlock(m, g[0] if g else None)


def app_date(text):
	"""A date answer as the app reads it back (MM/dd/yyyy hh:mm a); it sends MM-dd-yyyy HH:mm."""
	for fmt in ('%m-%d-%Y %H:%M', '%m/%d/%Y %I:%M %p'):
		try:
			return datetime.strptime(text, fmt).strftime('%m/%d/%Y %I:%M %p')
		except ValueError:
			pass
	return ''


def get_profile(req):
	m = member(req)
	out = []
	for p in S['profile']:
		a = m['profile'].get(str(p['id']), {})
		ids = a.get('answerIDs', [])
		value = ', '.join(x['text'] for x in p['answers'] if x['id'] in ids) if ids else a.get('value', '')
		out.append({'id': p['id'], 'title': p['title'], 'type': p['type'], 'answers': p['answers'],
			'surveyCustomVariable': p.get('surveyCustomVariable', '0'), 'value': value,
			'dateTime': app_date(value) if p['type'] in (24, 30) else ''})
	return {'profile': out}


def post_profile(req):
	m = member(req)
	types = {p['id']: p['type'] for p in S['profile']}
	for r in req.get('responses') or []:
		pid, text = r.get('profileID'), (r.get('text') or '').strip()
		if pid == -1 and text:
			m['firstname'] = text
		elif pid == -2 and text:
			m['lastname'] = text
		elif pid == -3 and text:
			other = find_email(text)
			if other is not None and other is not m:
				raise Refused('This e-mail address is already registered.', 409)
			m['emailAddress'] = text
		elif pid in types:
			if 'answerID' in r:
				ids = r['answerID'] if isinstance(r['answerID'], list) else [r['answerID']]
				m['profile'][str(pid)] = {'answerIDs': ids}
			else:
				m['profile'][str(pid)] = {'value': text}
	m['needsProfileUpdate'] = False
	return {}


def my_panels(req):
	m = member(req)
	return {'panels': [panel_json(p) for p in S['panels'] if p['id'] in m['panels']]}


def public_panels(req):
	m = member(req)
	return {'panels': [panel_json(p) for p in S['panels'] if p['public'] and p['id'] not in m['panels']]}


def primary_panels(req):
	m = member(req)
	mine = [p for p in S['panels'] if p['id'] in m['panels']]
	mine.sort(key=lambda p: not p.get('primary'))
	return {'panels': [panel_json(p) for p in mine]}


def join_panel(req):
	m = member(req)
	code = (req.get('rewardCode') or '').strip()
	if req.get('panelID'):
		found = [p for p in S['panels'] if p['id'] == req['panelID'] and p['public']]
		if not found:
			raise Refused('This community is not open to join.', 404)
	else:
		found = [p for p in S['panels'] if code and p['rewardCode'].lower() == code.lower()]
		if not found:
			raise Refused('Unknown invitation code.', 404)
	if found[0]['id'] not in m['panels']:
		m['panels'].append(found[0]['id'])
	return {}


def rewards(req):
	member(req)
	return {'rewards': S['rewards']}


def redeem(req):
	m = member(req)
	found = [r for r in S['rewards'] if r['id'] == req.get('rewardID')]
	if not found:
		raise Refused('Unknown reward.', 404)
	r = found[0]
	if r['itemCount'] < 1:
		raise Refused('This reward is out of stock.', 409)
	if m['qPointValue'] < r['qPointValue']:
		raise Refused('You do not have enough points for this reward.', 409)
	m['qPointValue'] -= r['qPointValue']
	r['itemCount'] -= 1
	m['redemptions'].append({'rewardID': r['id'], 'date': now()})
	return {}


def game_links(req):
	member(req)
	return {'gameLinks': S['gameLinks']}


def invite(req):
	m = member(req)
	emails = [e.strip() for e in req.get('emailAddressValues') or [] if e and e.strip()]
	bad = [e for e in emails if not re.match(r'^[^@\s]+@[^@\s]+\.[^@\s]+$', e)]
	if not emails or bad:
		raise Refused('Please enter valid e-mail addresses.' + (' (%s)' % ', '.join(bad) if bad else ''))
	m['invitations'] += [{'emailAddress': e, 'date': now()} for e in emails]
	return {}


def discussions(req):
	member(req)
	return {'discussionsJSON': [dict(d, topicCount=sum(1 for t in S['topics'].values() if t['discussionID'] == d['id']))
		for d in S['discussions']]}


def topics(req):
	member(req)
	return {'topics': [t for t in S['topics'].values() if t['discussionID'] == req.get('discussionID')]}


def thread(m, topic_id):
	"""Comments of a forum topic or of one of the member's diary items (one id space)."""
	if topic_id in S['topics']:
		return S['topics'][topic_id]['comments']
	for d in m['diary']:
		if d['id'] == topic_id:
			return d['comments']
	raise Refused('Unknown topic.', 404)


def comments(req):
	return {'comments': thread(member(req), req.get('topicID'))}


def post_comment(req):
	m = member(req)
	c = thread(m, req.get('topicID'))
	c.append({'id': next_post(), 'text': text_of(req, 'text', 'a comment'), 'creationDate': now(),
		'sourceName': m.get('firstname') or 'Member'})
	return {'comments': c}


def diary_json(m):
	return [dict({k: v for k, v in d.items() if k != 'comments'}, commentCount=len(d['comments']))
		for d in sorted(m['diary'], key=lambda d: d['creationDate'], reverse=True)]


def diary(req):
	return {'diaryFeeds': diary_json(member(req))}


def post_diary(req):
	m = member(req)
	m['diary'].append({'id': next_post(), 'title': req.get('title') or '', 'creationDate': now(),
		'text': text_of(req, 'feedContent', 'some text'), 'deviceID': req.get('deviceID'), 'comments': []})
	return {'diaryFeeds': diary_json(m)}


def rss(req, base):
	"""News of the member's panels."""
	m = member(req)
	items = [dict(i, url='%s/pages/news%d.html' % (base, n)) for n, i in enumerate(S['rss'], 1)
		if i.get('panelID') in m['panels']]
	return {'rssFeed': items, 'rss': {'url': base + '/feeds/news.xml'}}


def book(req, base):
	"""The handbook of its panel; a member outside that panel has no book."""
	if S['book'].get('panelID') not in member(req)['panels']:
		return {}
	return {'book': {'url': base + '/books/handbook.epub', 'title': S['book']['title']}}


def passive(req):
	m = member(req)
	rows = req.get('bulkData') or []
	if not rows:
		raise Refused('No data.')
	m['passiveData'].append({'date': now(), 'rows': rows})
	return {}


def register_device(req):
	m = member(req)
	token = text_of(req, 'deviceRegistrationID', 'a device id')
	if token not in m['devices']:
		m['devices'].append(token)
	return {}


def unregister_device(req):
	m = member(req)
	if req.get('deviceRegistrationID') in m['devices']:
		m['devices'].remove(req['deviceRegistrationID'])
	return {}


METHODS = {
	'register': register, 'login': login, 'licenseInfo': license_info, 'updateMemberDetails': update_member,
	'surveys': surveys, 'surveysNear': surveys, 'start': start, 'submit': submit, 'chartsForSurvey': charts,
	'getHyperFields': hyper_fields, 'startLocationSurvey': start_location,
	'startUserDefinedLocationSurvey': start_ud_location, 'getProfile': get_profile, 'postProfile': post_profile,
	'panels': my_panels, 'getPublicPanels': public_panels, 'getPrimaryPanels': primary_panels,
	'joinPanel': join_panel, 'rewards': rewards, 'redeemReward': redeem, 'gameLinks': game_links,
	'inviteFriends': invite, 'getDiscussions': discussions, 'getTopics': topics, 'getComments': comments,
	'postComment': post_comment, 'getDiaryFeed': diary, 'postDiaryFeed': post_diary,
	'postDiaryFeedComment': post_comment, 'rss': rss, 'book': book, 'updatePassiveData': passive,
	'registerDevice': register_device, 'unregisterDevice': unregister_device,
}
NEEDS_BASE = (rss, book)
NO_RECORD = (register, login, license_info)


# ---- files the server builds ----

def png(rgb=(70, 130, 180), size=16):
	raw = b''.join(b'\0' + bytes(rgb) * size for _ in range(size))
	chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0)) \
		+ chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def feed_xml(base):
	items = ''.join('<item><title>%s</title><link>%s/pages/news%d.html</link><description>%s</description>'
		'<author>%s</author></item>' % (escape(i['title']), base, n, escape(i['description']), escape(i['author']))
		for n, i in enumerate(S['rss'], 1))
	return ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>Panel news</title>'
		'<link>%s</link><description>News</description>%s</channel></rss>' % (base, items)).encode()


def epub():
	"""EPUB from the seed book: title page, contents page, then one page per chapter."""
	b = S['book']
	xhtml = lambda t, body: ('<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml">'
		'<head><title>%s</title></head><body>%s</body></html>' % (escape(t), body))
	pages = [('title', b['title'], '<h1>%s</h1>' % escape(b['title'])),
		('contents', 'Contents', '<ul>%s</ul>' % ''.join('<li>%s</li>' % escape(c['title']) for c in b['chapters']))]
	pages += [('ch%d' % n, c['title'], '<h2>%s</h2><p>%s</p>' % (escape(c['title']), escape(c['text'])))
		for n, c in enumerate(b['chapters'], 1)]
	opf = ('<?xml version="1.0" encoding="UTF-8"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0" '
		'unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>%s</dc:title>'
		'<dc:identifier id="id">welnebex-handbook</dc:identifier><dc:language>en</dc:language></metadata><manifest>'
		'<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>%s</manifest><spine toc="ncx">%s</spine>'
		'</package>') % (escape(b['title']),
		''.join('<item id="%s" href="%s.xhtml" media-type="application/xhtml+xml"/>' % (p[0], p[0]) for p in pages),
		''.join('<itemref idref="%s"/>' % p[0] for p in pages))
	ncx = ('<?xml version="1.0" encoding="UTF-8"?><ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1">'
		'<head><meta name="dtb:uid" content="welnebex-handbook"/></head><docTitle><text>%s</text></docTitle><navMap>%s'
		'</navMap></ncx>') % (escape(b['title']), ''.join('<navPoint id="%s" playOrder="%d"><navLabel><text>%s</text>'
		'</navLabel><content src="%s.xhtml"/></navPoint>' % (p[0], n, escape(p[1]), p[0]) for n, p in enumerate(pages, 1)))
	buf = io.BytesIO()
	with zipfile.ZipFile(buf, 'w') as z:
		z.writestr(zipfile.ZipInfo('mimetype'), 'application/epub+zip')
		z.writestr('META-INF/container.xml', '<?xml version="1.0"?><container version="1.0" '
			'xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" '
			'media-type="application/oebps-package+xml"/></rootfiles></container>', zipfile.ZIP_DEFLATED)
		z.writestr('OEBPS/content.opf', opf, zipfile.ZIP_DEFLATED)
		z.writestr('OEBPS/toc.ncx', ncx, zipfile.ZIP_DEFLATED)
		for p in pages:
			z.writestr('OEBPS/%s.xhtml' % p[0], xhtml(p[1], p[2]), zipfile.ZIP_DEFLATED)
	return buf.getvalue()


def location_db():
	"""WelneBexLocation.sqlite: location_group and its places (table location)."""
	path = os.path.join(tempfile.gettempdir(), 'welnebex-location-%d.sqlite' % os.getpid())
	if os.path.exists(path):
		os.remove(path)
	db = sqlite3.connect(path)
	db.execute('CREATE TABLE location_group (id INTEGER PRIMARY KEY, name TEXT, radius INTEGER, '
		'location_survey_id INTEGER, survey_id INTEGER)')
	db.execute('CREATE TABLE location (id INTEGER PRIMARY KEY, location_group_id INTEGER, '
		'latitude REAL, longitude REAL, display_value TEXT)')
	db.executemany('INSERT INTO location_group VALUES (?,?,?,?,?)',
		[(g['id'], g['name'], g['radius'], g['locationSurveyID'], g['surveyID']) for g in S['locations']['groups']])
	db.executemany('INSERT INTO location VALUES (?,?,?,?,?)',
		[(p['id'], p['groupID'], p['latitude'], p['longitude'], p['displayValue']) for p in S['locations']['places']])
	db.commit()
	db.close()
	with open(path, 'rb') as f:
		data = f.read()
	os.remove(path)
	return data


def page(title, body):
	return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s</body></html>'
		% (escape(title), escape(title), body)).encode()


# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
	protocol_version = 'HTTP/1.1'

	def log_message(self, fmt, *args):
		if not self.server.quiet:
			sys.stderr.write('%s %s\n' % (self.headers.get('Host', '-'), fmt % args))

	def send(self, status, data, ctype='application/json; charset=utf-8'):
		if not isinstance(data, bytes):
			data = json.dumps(data).encode()
		self.send_response(status)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		if self.command != 'HEAD':
			self.wfile.write(data)

	def base(self):
		return '%s://%s' % ('https' if self.server.tls else 'http', self.headers.get('Host', 'localhost'))

	def do_GET(self):
		self.route(b'')

	def do_POST(self):
		self.route(self.rfile.read(int(self.headers.get('Content-Length') or 0)))

	def route(self, body):
		url = urlsplit(self.path)
		path, query = url.path, parse_qs(url.query)
		try:
			with LOCK:
				self.dispatch(path, query, body)
		except Exception as e:  # a fault of this server: 5xx, as a real one would answer
			import traceback
			traceback.print_exc()
			self.send(500, {'error': 'Internal server error: %s' % e})

	def dispatch(self, path, query, body):
		base = self.base()
		if path.startswith('/a/api/'):
			name = path[len('/a/api/'):]
			if name == API + 'locationDatabase':
				return self.send(200, location_db(), 'application/x-sqlite3')
			if name == 'surveyanalytics.barcodelookup.lookup':
				return self.barcode_lookup(query.get('barcode', [''])[0])
			fn = METHODS.get(name[len(API):]) if name.startswith(API) else None
			if fn is None:
				return self.send(404, {'error': 'Unknown method %s' % name})
			try:
				req = json.loads(body.decode('utf-8') or '{}')
				if not isinstance(req, dict):
					raise ValueError
			except ValueError:
				return self.send(400, {'error': 'Malformed request.'})
			try:
				reply = fn(req, base) if fn in NEEDS_BASE else fn(req)
				if fn not in NO_RECORD:
					reply = dict(record(member(req)), **reply)
				return self.send(200, reply)
			except Refused as r:
				return self.send(r.status, {'error': str(r)})
		m = re.match(r'^/services/rest/members/([0-9a-f]{32})/badges$', path)
		if m:
			owner = [x for x in S['members'].values()
				if hashlib.md5(x['emailAddress'].lower().encode()).hexdigest() == m.group(1)]
			ids = owner[0]['badges'] if owner else []
			return self.send(200, [b for b in S['badges'] if b['id'] in ids])
		m = re.match(r'^/api/json/[^/]*/([^/]+)$', path)
		if m:
			found = [b for b in S['barcodes'] if b['number'] == m.group(1)]
			return self.send(200, dict(found[0], valid=True) if found else {'valid': False, 'reason': 'Code not found'})
		if path == '/stub/cert.pem' and self.server.cert:
			with open(self.server.cert, 'rb') as f:
				return self.send(200, f.read(), 'application/x-pem-file')
		m = re.match(r'^/stub/members/(\d+)$', path)  # a member's state, for tests
		if m and int(m.group(1)) in S['members']:
			return self.send(200, S['members'][int(m.group(1))])
		if path == '/feeds/news.xml':
			return self.send(200, feed_xml(base), 'application/rss+xml; charset=utf-8')
		if path == '/books/handbook.epub':
			return self.send(200, epub(), 'application/epub+zip')
		m = re.match(r'^/pages/news(\d+)\.html$', path)
		if m and 0 < int(m.group(1)) <= len(S['rss']):
			i = S['rss'][int(m.group(1)) - 1]
			return self.send(200, page(i['title'], i['description']), 'text/html; charset=utf-8')
		if path.startswith('/pages/'):
			return self.send(200, page(os.path.basename(path).rsplit('.', 1)[0].capitalize(), ''), 'text/html; charset=utf-8')
		if path.startswith('/media/'):
			return self.send(200, b'\0' * 64, 'video/mp4')
		if re.search(r'(\.(png|gif|jpe?g)|/image)$', path):
			return self.send(200, png(), 'image/png')
		self.send(404, {'error': 'Not found'})

	def barcode_lookup(self, code):
		found = [b for b in S['barcodes'] if b['number'] == code]
		if found:
			return self.send(200, {'response': dict(found[0], result='Success')})
		self.send(200, {'response': {'result': 'Failure', 'message': 'Code not found'}})


def make_cert():
	"""Self-signed certificate for every name in the hosts file; None without openssl."""
	if not shutil.which('openssl'):
		return None
	d = tempfile.mkdtemp(prefix='welnebex-stub-')
	atexit.register(shutil.rmtree, d, True)
	cert, key = os.path.join(d, 'cert.pem'), os.path.join(d, 'key.pem')
	san = ','.join('DNS:' + h for h in hosts())
	r = subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '365',
		'-subj', '/CN=welnebex-stub', '-addext', 'subjectAltName=' + san, '-keyout', key, '-out', cert],
		stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
	return (cert, key) if r.returncode == 0 else None


def serve(port, tls, cert, quiet):
	srv = ThreadingHTTPServer(('127.0.0.1', port), Handler)
	srv.daemon_threads = True
	srv.tls, srv.cert, srv.quiet = tls is not None, cert, quiet
	if tls:
		ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
		ctx.load_cert_chain(*tls)
		srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
	return srv


def main():
	ap = argparse.ArgumentParser(description='Stub server of the WelneBex app')
	ap.add_argument('--seed', default=os.path.join(HERE, 'seed.json'))
	ap.add_argument('--port', type=int, default=80)
	ap.add_argument('--https-port', type=int, default=443, help='0: no HTTPS')
	ap.add_argument('--quiet', action='store_true')
	a = ap.parse_args()
	signal.signal(signal.SIGTERM, lambda *x: sys.exit(0))  # so atexit runs
	load(a.seed)
	tls = make_cert() if a.https_port else None
	servers = [serve(a.port, None, tls and tls[0], a.quiet)]
	if tls:
		servers.append(serve(a.https_port, tls, tls[0], a.quiet))
	for s in servers[1:]:
		threading.Thread(target=s.serve_forever, daemon=True).start()
	print('stub server on port %d%s' % (a.port, ', https %d' % a.https_port if tls else ''), flush=True)
	servers[0].serve_forever()


if __name__ == '__main__':
	main()
